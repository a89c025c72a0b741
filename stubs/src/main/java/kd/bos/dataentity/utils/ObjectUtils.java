/* Stand-in for the host platform API (kd.bos), written from this module's calls only. */
package kd.bos.dataentity.utils;

public class ObjectUtils {
    public static boolean isEmpty(Object value) {
        return org.apache.commons.lang3.ObjectUtils.isEmpty(value);
    }
}
