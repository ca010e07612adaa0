// Stand-in for the platform's SaveServiceHelper: stores documents and inserts or updates table rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.stub.Store;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    /**
     * An object without an id (null or 0) gets one from DB.genGlobalLongId(). A document replaces the stored one
     * with the same id, or is added. A table row is updated (its non-null declared fields) when its id exists,
     * else inserted.
     */
    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            Object pk = obj.getPkValue();
            if (pk == null || (pk instanceof Number && ((Number) pk).longValue() == 0)) {
                obj.set("id", DB.genGlobalLongId());
            }
            Store.Table table = Store.table(obj.getEntityName());
            if (table == null) {
                saveDocument(obj);
            } else {
                saveRow(table, obj);
            }
        }
        return objects;
    }

    private static void saveDocument(DynamicObject obj) {
        List<DynamicObject> docs = Store.documents(obj.getEntityName());
        for (int i = 0; i < docs.size(); i++) {
            if (String.valueOf(docs.get(i).getPkValue()).equals(String.valueOf(obj.getPkValue()))) {
                docs.set(i, obj);
                return;
            }
        }
        docs.add(obj);
    }

    private static void saveRow(Store.Table table, DynamicObject obj) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String field : table.fields.keySet()) {
            if (obj.get(field) != null) {
                row.put(field, obj.get(field));
            }
        }
        boolean exists = table.fields.containsKey("id") && !Store.select("SELECT 1 FROM " + table.name
                + " WHERE fid = ?", new Object[]{obj.getPkValue()}).isEmpty();
        if (!exists) {
            Store.insert(table.entity, row);
            return;
        }
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            sets.add(table.column(e.getKey()) + " = ?");
            params.add(Store.toColumnValue(table.type(e.getKey()), e.getValue()));
        }
        params.add(obj.getPkValue());
        Store.update("UPDATE " + table.name + " SET " + String.join(", ", sets) + " WHERE fid = ?", params.toArray());
    }
}
