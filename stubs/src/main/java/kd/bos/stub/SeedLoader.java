// Stand-in for the platform's data set-up (SeedLoader): loads a JSON seed into the store, replacing what it held.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Seed: {"tables": {entity: {"table": name, "fields": {field: "long|int|decimal|string|date|long:entity"}}},
 * "data": {entity: [records]}}. Records of a table entity become rows; the others become documents, with nested
 * JSON objects as DynamicObjects and arrays of objects as DynamicObjectCollections. In documents, integers under
 * "id" or a key ending in "_id" become Long, numbers with a decimal point BigDecimal.
 */
public final class SeedLoader {

    private SeedLoader() {
    }

    /** Loads a seed from a file path or, when no such file exists, from the classpath. */
    public static void load(String fileOrClasspathResource) {
        JSONObject seed = JSON.parseObject(read(fileOrClasspathResource), Feature.OrderedField, Feature.UseBigDecimal);
        Store.reset();
        JSONObject tables = seed.getJSONObject("tables");
        if (tables != null) {
            for (String entity : tables.keySet()) {
                JSONObject table = tables.getJSONObject(entity);
                Map<String, String> fields = new LinkedHashMap<>();
                table.getJSONObject("fields").forEach((k, v) -> fields.put(k, String.valueOf(v)));
                Store.createTable(entity, table.getString("table"), fields);
            }
        }
        JSONObject data = seed.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                JSONArray records = data.getJSONArray(entity);
                for (int i = 0; i < records.size(); i++) {
                    if (Store.table(entity) != null) {
                        Store.insert(entity, records.getJSONObject(i));
                    } else {
                        Store.documents(entity).add(toDynamicObject(entity, records.getJSONObject(i)));
                    }
                }
            }
        }
    }

    private static DynamicObject toDynamicObject(String entity, JSONObject json) {
        DynamicObject obj = new DynamicObject(entity);
        json.forEach((k, v) -> obj.set(k, convert(k, v)));
        return obj;
    }

    private static Object convert(String key, Object value) {
        if (value instanceof JSONObject) {
            return toDynamicObject(key, (JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            if (!array.isEmpty() && array.stream().allMatch(JSONObject.class::isInstance)) {
                DynamicObjectCollection rows = new DynamicObjectCollection();
                array.forEach(v -> rows.add(toDynamicObject(key, (JSONObject) v)));
                return rows;
            }
            List<Object> list = new ArrayList<>();
            array.forEach(v -> list.add(convert(key, v)));
            return array.isEmpty() ? new DynamicObjectCollection() : list;
        }
        if ((value instanceof Integer || value instanceof Long) && ("id".equals(key) || key.endsWith("_id"))) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number && !(value instanceof BigDecimal) && !(value instanceof Integer)
                && !(value instanceof Long)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    private static String read(String fileOrClasspathResource) {
        try {
            Path path = Path.of(fileOrClasspathResource);
            if (Files.isRegularFile(path)) {
                return Files.readString(path, StandardCharsets.UTF_8);
            }
            String name = fileOrClasspathResource.startsWith("/") ? fileOrClasspathResource.substring(1)
                    : fileOrClasspathResource;
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            try (InputStream in = (loader != null ? loader : SeedLoader.class.getClassLoader()).getResourceAsStream(name)) {
                if (in == null) {
                    throw new IllegalArgumentException("seed not found: " + fileOrClasspathResource);
                }
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
