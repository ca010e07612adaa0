// Stand-in for the platform's QFilter: a query condition, chained with and/or, as SQL or tested in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A condition "property op value", then the filters added by and/or, folded from the left:
 * a.and(b).or(c) is (a AND b) OR c. Operators: =, !=, <>, >, >=, <, <=, in, not in (a Collection or an array;
 * an empty "in" matches nothing), is null, is not null, and mod with value int[]{divisor, remainder}.
 * A numeric property such as "1" is a constant: ("1", "=", 1) matches everything, ("1", "=", 0) nothing.
 * As in SQL, a null value matches no comparison.
 */
public class QFilter implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int NONE = Integer.MIN_VALUE;

    private final String property;
    private final String op;
    private final Object value;
    /** {"AND" or "OR", QFilter} in the order they were added. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op.trim().toLowerCase();
        this.value = isList() ? toList(value) : value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"AND", filter});
        return this;
    }

    public QFilter and(String property, String op, Object value) {
        return and(new QFilter(property, op, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"OR", filter});
        return this;
    }

    public QFilter or(String property, String op, Object value) {
        return or(new QFilter(property, op, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** A deep copy: later and/or on either side do not reach the other. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, op, value);
        for (Object[] nest : nests) {
            copy.nests.add(new Object[]{nest[0], ((QFilter) nest[1]).copy()});
        }
        return copy;
    }

    /** SQL condition text with plain field names and inline literals, e.g. "(org = 100 AND number = 'a')". */
    @Override
    public String toString() {
        return nests.isEmpty() ? render(p -> p, null) : "(" + render(p -> p, null) + ")";
    }

    /**
     * SQL condition text with columns from the given mapping and "?" for values; adds one {property, value}
     * pair per "?" to params (property null for a value that belongs to no field).
     */
    public String toSql(Function<String, String> column, List<Object[]> params) {
        return render(column, params);
    }

    /** Tests a document: properties are read with DynamicObject.get (paths, a_id), a nested object by its pk. */
    public boolean match(DynamicObject obj) {
        boolean result = test(isConstant() ? new BigDecimal(property) : obj.get(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).match(obj);
            result = "AND".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private String render(Function<String, String> column, List<Object[]> params) {
        StringBuilder text = new StringBuilder(condition(column, params));
        Object last = null;
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            String part = filter.render(column, params);
            if (last != null && !last.equals(nest[0])) {
                text.insert(0, '(').append(')');
            }
            text.append(' ').append(nest[0]).append(' ').append(filter.nests.isEmpty() ? part : "(" + part + ")");
            last = nest[0];
        }
        return text.toString();
    }

    private String condition(Function<String, String> column, List<Object[]> params) {
        if (isConstant()) {
            return test(new BigDecimal(property)) ? "1 = 1" : "1 = 0";
        }
        String col = column.apply(property);
        switch (op) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "mod":
                int[] mod = (int[]) value;
                return "MOD(" + col + ", " + literal(null, mod[0], params) + ") = " + literal(null, mod[1], params);
            case "in":
            case "not in":
                List<?> list = (List<?>) value;
                if (list.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                List<String> items = new ArrayList<>();
                for (Object item : list) {
                    items.add(literal(property, item, params));
                }
                return col + ("in".equals(op) ? " IN (" : " NOT IN (") + String.join(", ", items) + ")";
            default:
                return col + " " + op + " " + literal(property, value, params);
        }
    }

    private static String literal(String property, Object value, List<Object[]> params) {
        if (params != null) {
            params.add(new Object[]{property, value});
            return "?";
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return "NULL";
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Number) {
            return value.toString();
        }
        String text = value instanceof Date ? new Timestamp(((Date) value).getTime()).toString() : String.valueOf(value);
        return "'" + text.replace("'", "''") + "'";
    }

    private boolean test(Object actual) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (op) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != NONE && compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) != NONE && compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) != NONE && compare(actual, value) <= 0;
            case "in":
            case "not in":
                boolean found = false;
                for (Object item : (List<?>) value) {
                    found |= compare(actual, item) == 0;
                }
                return "in".equals(op) ? found : actual != null && !found;
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "mod":
                int[] mod = (int[]) value;
                BigDecimal number = number(actual);
                return number != null && number.longValue() % mod[0] == mod[1];
            default:
                throw new IllegalArgumentException("unsupported QFilter operator: " + op);
        }
    }

    /**
     * Compares numerically when one side is a number and both read as numbers, dates as dates, else as text.
     * NONE when a side is null (no comparison holds).
     */
    private static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a == null || b == null) {
            return NONE;
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return Integer.signum(x.compareTo(y));
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Integer.signum(Long.compare(((Date) a).getTime(), ((Date) b).getTime()));
        }
        return Integer.signum(String.valueOf(a).compareTo(String.valueOf(b)));
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    private boolean isConstant() {
        return property.matches("\\d+");
    }

    private boolean isList() {
        return "in".equals(op) || "not in".equals(op);
    }

    private static List<Object> toList(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
