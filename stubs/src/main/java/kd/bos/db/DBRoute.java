// Stand-in for the platform's DBRoute: names a database; every route reaches the one in-memory database.
package kd.bos.db;

import java.io.Serializable;

public final class DBRoute implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
