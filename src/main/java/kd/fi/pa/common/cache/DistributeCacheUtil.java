package kd.fi.pa.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A cache shared by the tasks of an execution, kept in process. Each entry expires after the seconds given
 * when it was put.
 */
public class DistributeCacheUtil {

    private static final Map<String, Object[]> CACHE = new ConcurrentHashMap<>();

    private DistributeCacheUtil() {
    }

    public static void put(String key, Object value, int timeoutSeconds) {
        CACHE.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    /**
     * @return the value under the key, or null when there is none or it has expired
     */
    public static <T> T get(String key, Class<T> type) {
        Object[] entry = CACHE.get(key);
        if (entry == null) {
            return null;
        }
        if ((Long) entry[1] < System.currentTimeMillis()) {
            CACHE.remove(key, entry);
            return null;
        }
        return type.cast(entry[0]);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
