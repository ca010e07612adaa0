// Stand-in for the platform's data storage (Store): an in-memory H2 database for tables, documents in memory.
package kd.bos.stub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * The store behind the stand-in. A table entity's field x is column fx (id is fid); every other entity is a
 * document kept as a live DynamicObject. All SQL runs on one shared connection, so a transaction opened with
 * {@link #begin()} covers every statement until the outermost {@link #end()}. Documents are not transactional.
 */
public final class Store {

    /** A table entity: its table name and its fields with their seed types (long, int, decimal, string, date, long:entity). */
    public static final class Table {
        public final String entity;
        public final String name;
        public final Map<String, String> fields;

        Table(String entity, String name, Map<String, String> fields) {
            this.entity = entity;
            this.name = name;
            this.fields = fields;
        }

        /** The seed type without the base-data entity, e.g. "long" for "long:bos_org"; "string" for an unknown field. */
        public String type(String field) {
            String spec = fields.get(field);
            return spec == null ? "string" : spec.split(":")[0];
        }

        /** The column of a property: x is fx; a_id is fa when only a is a field. */
        public String column(String property) {
            if (property.endsWith("_id") && !fields.containsKey(property)
                    && fields.containsKey(property.substring(0, property.length() - 3))) {
                property = property.substring(0, property.length() - 3);
            }
            return "f" + property;
        }

        /** The field a property names (a_id names a when only a is a field). */
        public String field(String property) {
            return column(property).substring(1);
        }
    }

    private static final Map<String, Table> TABLES = new LinkedHashMap<>();
    private static final Map<String, List<DynamicObject>> DOCUMENTS = new LinkedHashMap<>();
    // Far above any id a seed writes.
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000_000L);
    private static Connection connection;
    private static int txDepth;
    private static boolean rollbackOnly;

    private Store() {
    }

    public static long nextId() {
        return IDS.incrementAndGet();
    }

    /** The table entity's metadata, or null for a document entity. */
    public static synchronized Table table(String entity) {
        return TABLES.get(entity);
    }

    /** The live list of an entity's documents (created empty when the entity has none). */
    public static synchronized List<DynamicObject> documents(String entity) {
        return DOCUMENTS.computeIfAbsent(entity, k -> new ArrayList<>());
    }

    /** Drops every table and document. */
    public static synchronized void reset() {
        try {
            Connection conn = connection();
            if (txDepth > 0) {
                conn.rollback();
                conn.setAutoCommit(true);
                txDepth = 0;
            }
            try (Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        TABLES.clear();
        DOCUMENTS.clear();
    }

    public static synchronized void createTable(String entity, String tableName, Map<String, String> fields) {
        Table table = new Table(entity, tableName, new LinkedHashMap<>(fields));
        List<String> columns = new ArrayList<>();
        for (String field : fields.keySet()) {
            String type = table.type(field);
            String sql;
            switch (type) {
                case "long": sql = "BIGINT DEFAULT 0"; break;
                case "int": sql = "INT DEFAULT 0"; break;
                case "decimal": sql = "DECIMAL(30,10) DEFAULT 0"; break;
                case "date": sql = "TIMESTAMP"; break;
                default: sql = "VARCHAR DEFAULT ' '";
            }
            if ("id".equals(field)) {
                sql += " PRIMARY KEY";
            }
            columns.add("f" + field + " " + sql);
        }
        update("CREATE TABLE " + tableName + " (" + String.join(", ", columns) + ")", null);
        TABLES.put(entity, table);
    }

    /**
     * Inserts a row of a table entity: only the given fields; the others take the host's blank values, ' ' for a
     * string and 0 for a number (a date stays NULL).
     */
    public static synchronized void insert(String entity, Map<String, Object> row) {
        Table table = TABLES.get(entity);
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            columns.add(table.column(e.getKey()));
            params.add(toColumnValue(table.type(table.field(e.getKey())), e.getValue()));
        }
        update("INSERT INTO " + table.name + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", params.toArray());
    }

    /** Converts a value to what a column of the given seed type takes. */
    public static Object toColumnValue(String type, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return null;
        }
        if ("string".equals(type) && !(value instanceof String)) {
            return String.valueOf(value);
        }
        if ("date".equals(type) && value instanceof String) {
            String s = (String) value;
            return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
        }
        return bindable(value);
    }

    private static Object bindable(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
            return new Timestamp(((java.util.Date) value).getTime());
        }
        return value;
    }

    /** Runs one statement; returns the update count (-1 for a query). */
    public static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            ps.execute();
            return ps.getUpdateCount();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static synchronized int[] batch(String sql, List<Object[]> paramsList) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Rows of a query, each value as H2 returns it (Long, Integer, BigDecimal, String, Timestamp). */
    public static synchronized List<Object[]> select(String sql, Object[] params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    /**
     * Rows of a table entity: the given fields (in order) of the rows that match every filter, the filters
     * turned into SQL with their values bound as parameters.
     */
    public static List<Object[]> selectTable(Table table, List<String> fields, QFilter[] filters) {
        List<String> columns = new ArrayList<>();
        for (String field : fields) {
            columns.add(table.column(field));
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns)).append(" FROM ").append(table.name);
        List<Object[]> pairs = new ArrayList<>();
        String and = " WHERE ";
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                sql.append(and).append('(').append(filter.toSql(table::column, pairs)).append(')');
                and = " AND ";
            }
        }
        List<Object> params = new ArrayList<>();
        for (Object[] pair : pairs) {
            String property = (String) pair[0];
            params.add(property == null ? pair[1] : toColumnValue(table.type(table.field(property)), pair[1]));
        }
        return select(sql.toString(), params.toArray());
    }

    /**
     * Matching records as new flat objects holding the selected fields under their aliases: table rows, or
     * values read from the documents (DynamicObject.get, so paths work).
     */
    public static List<DynamicObject> rows(String entity, String selectFields, QFilter[] filters) {
        Table table = table(entity);
        List<String[]> fields = fields(selectFields, table);
        List<DynamicObject> result = new ArrayList<>();
        if (table != null) {
            List<String> names = new ArrayList<>();
            fields.forEach(f -> names.add(f[0]));
            for (Object[] values : selectTable(table, names, filters)) {
                DynamicObject row = new DynamicObject(entity);
                for (int i = 0; i < values.length; i++) {
                    row.set(fields.get(i)[1], values[i]);
                }
                result.add(row);
            }
        } else {
            for (DynamicObject doc : selectDocuments(entity, filters)) {
                DynamicObject row = new DynamicObject(entity);
                fields.forEach(f -> row.set(f[1], doc.get(f[0])));
                result.add(row);
            }
        }
        return result;
    }

    /** The documents of an entity that match every filter (the live objects). */
    public static synchronized List<DynamicObject> selectDocuments(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject doc : documents(entity)) {
            boolean match = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                if (filter != null && !filter.match(doc)) {
                    match = false;
                    break;
                }
            }
            if (match) {
                result.add(doc);
            }
        }
        return result;
    }

    /** A field list "a,b" or "id periodid,b" as {field, alias} pairs; null or blank means every field of the table. */
    public static List<String[]> fields(String selectFields, Table table) {
        List<String[]> result = new ArrayList<>();
        if (selectFields == null || selectFields.isBlank() || "*".equals(selectFields.trim())) {
            for (String field : table == null ? List.<String>of() : table.fields.keySet()) {
                result.add(new String[]{field, field});
            }
            return result;
        }
        for (String part : selectFields.split(",")) {
            String[] words = part.trim().split("\\s+");
            result.add(new String[]{words[0], words[words.length - 1]});
        }
        return result;
    }

    /** Opens (or joins) the transaction on the shared connection. */
    public static synchronized void begin() {
        try {
            if (txDepth++ == 0) {
                connection().setAutoCommit(false);
                rollbackOnly = false;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void markRollback() {
        if (txDepth > 0) {
            rollbackOnly = true;
        }
    }

    /** Leaves the transaction; the outermost end commits, or rolls back when marked. */
    public static synchronized void end() {
        if (txDepth == 0 || --txDepth > 0) {
            return;
        }
        try {
            if (rollbackOnly) {
                connection.rollback();
            } else {
                connection.commit();
            }
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, bindable(params[i]));
            }
        }
    }

    private static Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:pa;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }
}
