// Stand-in for the platform's FilterBuilder: turns a FilterCondition into a QFilter.
package kd.bos.entity.filter;

import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * The rows are ANDed; no rows match everything. A compare type is a QFilter operator, with "_" read as a space
 * ("not_in", "is_null") and "is_notnull" as "is not null". Outside in / not in, a one-element list value is
 * taken as its element.
 */
public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.condition = condition;
    }

    public void buildFilter(boolean ignored) {
        qFilter = null;
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String op = row.getCompareType().trim().toLowerCase().replace('_', ' ').replace("notnull", "not null");
            Object value = row.getValue();
            if (!op.endsWith("in") && value instanceof List && ((List<?>) value).size() == 1) {
                value = ((List<?>) value).get(0);
            }
            QFilter filter = new QFilter(row.getFieldName(), op, value);
            qFilter = qFilter == null ? filter : qFilter.and(filter);
        }
        if (qFilter == null) {
            qFilter = new QFilter("1", "=", 1);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
