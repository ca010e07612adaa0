package kd.fi.pa.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Builds the data filters of an execution from its parameters.
 */
public class PAExecutorHelper {

    private PAExecutorHelper() {
    }

    /**
     * Adds field = value (field in value for a Collection) to target and returns target; returns a
     * new filter when target is null. A null value adds nothing and returns target as given.
     */
    public static QFilter processCommonFilter(QFilter target, String field, Object value) {
        if (value == null) {
            return target;
        }
        return addFilter(target, new QFilter(field, value instanceof Collection ? "in" : "=", value));
    }

    /**
     * Adds field in (the bd_period ids whose begindate and enddate both lie in [start, end]) to
     * target and returns target, or a new filter when target is null. A null bound is left open.
     */
    public static QFilter processTimeDimFilter(QFilter target, String field, Date start, Date end) {
        QFilter periodFilter = new QFilter("1", "=", 1);
        if (start != null) {
            periodFilter.and(new QFilter("begindate", ">=", start));
        }
        if (end != null) {
            periodFilter.and(new QFilter("enddate", "<=", end));
        }
        List<Object> periodIds = new ArrayList<>(
                BusinessDataServiceHelper.loadFromCache("bd_period", new QFilter[]{periodFilter}).keySet());
        return addFilter(target, new QFilter(field, "in", periodIds));
    }

    private static QFilter addFilter(QFilter target, QFilter filter) {
        if (target == null) {
            return filter;
        }
        target.and(filter);
        return target;
    }
}
