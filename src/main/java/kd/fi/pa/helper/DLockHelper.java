package kd.fi.pa.helper;

import kd.bos.dlock.DLock;

/**
 * Locks of the business executions: a lock per execution key and a lock per analysis model, which other
 * work on the model's data (a data query, say) holds while it must not change.
 */
public class DLockHelper {

    private static final String MODEL_KEY_PREFIX = "fi/pa/model/";

    private DLockHelper() {
    }

    public static DLock create(String key, String description) {
        return DLock.create(key, description);
    }

    /**
     * @return the model's lock key, from the model's detail entity name
     */
    public static String getKey(String detailEntityName) {
        return MODEL_KEY_PREFIX + detailEntityName;
    }

    /**
     * @return false while another holder has the model's lock; the lock is tried and released at once
     */
    public static boolean canExecBusiness(String modelLockKey) {
        try (DLock dLock = DLock.create(modelLockKey, "[FI-PA]check model lock")) {
            return dLock.tryLock(0L);
        }
    }

    /**
     * @return who holds the key and since when, or "free"
     */
    public static String getDLockInfoMsg(String key) {
        String lockInfo = DLock.getLockInfo(key);
        return lockInfo == null ? "free" : lockInfo;
    }
}
