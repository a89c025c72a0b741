/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.logging;

/** Errors go to stderr; info too when the system property kd.log is "info". */
public class LogFactory {
    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            public void info(String message, Object... args) {
                if ("info".equals(System.getProperty("kd.log"))) {
                    StringBuilder sb = new StringBuilder(String.valueOf(message));
                    for (Object arg : args) {
                        int at = sb.indexOf("{}");
                        if (at >= 0) {
                            sb.replace(at, at + 2, String.valueOf(arg));
                        }
                    }
                    System.err.println("[INFO] " + name + " " + sb);
                }
            }

            public void error(String message) {
                System.err.println("[ERROR] " + name + " " + message);
            }

            public void error(String message, Throwable e) {
                System.err.println("[ERROR] " + name + " " + message + " " + e);
            }
        };
    }
}
