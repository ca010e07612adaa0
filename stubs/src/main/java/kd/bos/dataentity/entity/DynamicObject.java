// Stand-in for the platform's DynamicObject: a data entity as a map of properties, nested objects and entries.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * Every getter takes a property name, a dotted path ("dimensionsource.number") or "a_id", which is the primary
 * key of the object under "a" (or the value of a plain "a") when no property "a_id" exists. Missing properties
 * give null, 0 from getLong/getInt and false from getBoolean; a missing entry is created empty.
 */
public class DynamicObject extends DataEntityBase {

    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        if (name.endsWith("_id")) {
            Object base = values.get(name.substring(0, name.length() - 3));
            return base instanceof DynamicObject ? ((DynamicObject) base).getPkValue() : base;
        }
        return null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public long getLong(String name) {
        Object value = number(get(name));
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public int getInt(String name) {
        Object value = number(get(name));
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = number(get(name));
        return value instanceof BigDecimal ? (BigDecimal) value
                : value instanceof Number ? new BigDecimal(value.toString()) : null;
    }

    /** A Date as stored, or parsed from "yyyy-MM-dd" / "yyyy-MM-dd HH:mm:ss" text. */
    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return s.length() > 10 ? Timestamp.valueOf(s) : new SimpleDateFormat("yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + s, e);
            }
        }
        return (Date) value;
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number ? ((Number) value).intValue() != 0
                : "true".equalsIgnoreCase(String.valueOf(value)) || "1".equals(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && !name.contains(".")) {
            value = new DynamicObjectCollection();
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    private static Object number(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() ? null : new BigDecimal(s);
        }
        return value;
    }

    /** The properties as JSON, nested objects and entries included. */
    @Override
    public String toString() {
        return JSON.toJSONStringWithDateFormat(toMap(), "yyyy-MM-dd HH:mm:ss");
    }

    private Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((k, v) -> map.put(k, plain(v)));
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).toMap();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            ((List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }
}
