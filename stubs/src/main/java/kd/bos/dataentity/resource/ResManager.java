/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
