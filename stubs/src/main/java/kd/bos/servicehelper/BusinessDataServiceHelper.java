// Stand-in for the platform's BusinessDataServiceHelper: loads whole documents (live) or table rows.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/** "Cache" loads read the store like the others. */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** The matching documents (the stored objects, selectFields ignored) or table rows (the selected fields, or all). */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> result = Store.table(entityName) != null ? Store.rows(entityName, selectFields, filters)
                : Store.selectDocuments(entityName, filters);
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingleFromCache(entityName, null, new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    /** The first match, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] result = load(entityName, selectFields, filters);
        return result.length == 0 ? null : result[0];
    }

    /** The matches by primary key, in store order. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : load(entityName, null, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }
}
