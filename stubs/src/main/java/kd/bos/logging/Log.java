/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.logging;

public interface Log {
    void info(String message, Object... args);

    void error(String message);

    void error(String message, Throwable e);
}
