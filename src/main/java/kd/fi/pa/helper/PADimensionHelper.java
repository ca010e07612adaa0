package kd.fi.pa.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads dimension documents (pa_dimension).
 */
public class PADimensionHelper {

    private PADimensionHelper() {
    }

    /**
     * @return the dimension, or null when there is none with this id
     */
    public static DynamicObject loadDimension(long dimensionId) {
        return BusinessDataServiceHelper.loadSingleFromCache(dimensionId, "pa_dimension");
    }

    /**
     * Limits the dimension's source entity to the dimension's group (group = group_id), or matches
     * every row when the dimension has no group.
     */
    public static QFilter getDimensionTypeQFilter(DynamicObject dimension) {
        long groupId = dimension.getLong("group_id");
        return groupId != 0L ? new QFilter("group", "=", groupId) : new QFilter("1", "=", 1);
    }
}
