// Stand-in for the platform's QueryServiceHelper: flat reads of table entities (SQL) and documents (in memory).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.ListDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    /**
     * The selected fields ("a,b" or "id periodid,b") of the matching records, typed from the table declaration
     * (for documents, from the first value found). orderBy is not applied.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBy) {
        Store.Table table = Store.table(entityName);
        List<String[]> fields = Store.fields(selectFields, table);
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject obj : Store.rows(entityName, selectFields, filters)) {
            Object[] row = new Object[fields.size()];
            for (int i = 0; i < row.length; i++) {
                row[i] = obj.get(fields.get(i)[1]);
                if (row[i] instanceof DynamicObject) {
                    row[i] = ((DynamicObject) row[i]).getPkValue();
                }
            }
            rows.add(row);
        }
        Field[] metaFields = new Field[fields.size()];
        for (int i = 0; i < metaFields.length; i++) {
            String type = table != null ? table.type(table.field(fields.get(i)[0])) : typeOf(rows, i);
            metaFields[i] = new Field(fields.get(i)[1], dataType(type));
        }
        return new ListDataSet(new RowMeta(metaFields), rows);
    }

    /** The first matching record (selected fields only), or null. */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> rows = Store.rows(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The matching records as flat objects holding the selected fields under their aliases. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(Store.rows(entityName, selectFields, filters));
        return result;
    }

    private static String typeOf(List<Object[]> rows, int column) {
        for (Object[] row : rows) {
            Object value = row[column];
            if (value != null) {
                return value instanceof Long ? "long" : value instanceof Integer ? "int"
                        : value instanceof BigDecimal ? "decimal" : value instanceof Date ? "date" : "string";
            }
        }
        return "string";
    }

    private static DataType dataType(String type) {
        switch (type) {
            case "long": return DataType.LongType;
            case "int": return DataType.IntegerType;
            case "decimal": return DataType.BigDecimalType;
            case "date": return DataType.DateType;
            default: return DataType.StringType;
        }
    }
}
