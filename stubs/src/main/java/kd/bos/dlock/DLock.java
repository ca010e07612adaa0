// Stand-in for the platform's DLock: an in-process lock per key, held by one DLock instance at a time.
package kd.bos.dlock;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {

    private static final Map<String, DLock> HOLDERS = new HashMap<>();

    private final String key;
    private final String description;
    private long lockTime;

    private DLock(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public static DLock create(String key, String description) {
        return new DLock(key, description);
    }

    /** Takes the lock, waiting up to waitMillis while another instance holds it. */
    public boolean tryLock(long waitMillis) {
        long end = System.currentTimeMillis() + waitMillis;
        synchronized (HOLDERS) {
            while (true) {
                DLock holder = HOLDERS.get(key);
                if (holder == null || holder == this) {
                    if (holder == null) {
                        HOLDERS.put(key, this);
                        lockTime = System.currentTimeMillis();
                    }
                    return true;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                try {
                    HOLDERS.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
    }

    /** Releases the lock if this instance holds it. */
    public void unlock() {
        synchronized (HOLDERS) {
            if (HOLDERS.get(key) == this) {
                HOLDERS.remove(key);
                HOLDERS.notifyAll();
            }
        }
    }

    @Override
    public void close() {
        unlock();
    }

    /** The description and lock time of the key's current holder, or null when the key is free. */
    public static String getLockInfo(String key) {
        synchronized (HOLDERS) {
            DLock holder = HOLDERS.get(key);
            return holder == null ? null : holder.description + " (locked at " + new Timestamp(holder.lockTime) + ")";
        }
    }
}
