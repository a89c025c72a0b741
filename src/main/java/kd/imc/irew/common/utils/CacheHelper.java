/*
 * Static map from a key to a two-slot array holding the text value and its expiry time in
 * milliseconds.
 */
package kd.imc.irew.common.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内缓存，超时单位为秒
 */
public class CacheHelper {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    public static String get(String key) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            // The two-argument remove drops only this expired entry and keeps any newer value put
            // in the meantime.
            CACHE.remove(key, entry);
            return null;
        }
        return (String) entry[0];
    }

    public static void put(String key, String value, int timeoutSeconds) {
        // The 1000L keeps the product a long, so a large timeout cannot overflow int.
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
