// Stand-in for the platform's DB: runs SQL with bound parameters on the in-memory database, hands out ids.
package kd.bos.db;

import java.util.List;

import kd.bos.stub.Store;

public final class DB {

    private DB() {
    }

    /** A new id, never equal to a seeded one. */
    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /** Runs one statement; returns the update count. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        return Store.update(sql, params);
    }

    /** Runs the statement once per parameter row, as one batch. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        return Store.batch(sql, params);
    }
}
