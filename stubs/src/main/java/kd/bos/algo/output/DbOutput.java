// Stand-in for the platform's DbOutput: SQL run once per row, binding the values of the RowMeta's fields.
package kd.bos.algo.output;

import kd.bos.algo.RowMeta;

public class DbOutput {

    private final String dbRouteKey;
    private final String sql;
    private final RowMeta rowMeta;

    public DbOutput(String dbRouteKey, String sql, RowMeta rowMeta) {
        this.dbRouteKey = dbRouteKey;
        this.sql = sql;
        this.rowMeta = rowMeta;
    }

    public String getDbRouteKey() {
        return dbRouteKey;
    }

    public String getSql() {
        return sql;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
