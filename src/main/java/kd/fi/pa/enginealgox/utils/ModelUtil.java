package kd.fi.pa.enginealgox.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.enums.FilterConditionEnum;
import kd.fi.pa.model.impl.PADimensionModel;

/**
 * Fields, row metas and filters of an analysis model's tables.
 * <p>
 * Summary rows hold id, the dimensions and measures in entry order, then datastatus,
 * collectstatus, operationstatus, situationtype, del, createtime, and importbatch and dimhash
 * where the entity has them. Detail rows add summaryid, sourcebillid, sourceformid, execlogid,
 * subexeclogid, execparentbillid and createstamp.
 */
public class ModelUtil {

    private static final List<String> SYSTEM_FIELDS = Arrays.asList("datastatus", "collectstatus", "operationstatus",
            "situationtype", "del", "createtime");

    private static final List<String> OPTIONAL_FIELDS = Arrays.asList("importbatch", "dimhash");

    private static final List<String> DETAIL_FIELDS = Arrays.asList("summaryid", "sourcebillid", "sourceformid",
            "execlogid", "subexeclogid", "execparentbillid", "createstamp");

    private ModelUtil() {
    }

    /**
     * Text dimensions (OTHER, DENUMS) and base data with a string key are strings; other base data
     * is long.
     */
    public static DataType getDimDataType(String dimensionType, String dimensionSourceEntity) {
        DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(dimensionType);
        if (typeEnum == DimensionTypeEnum.OTHER || typeEnum == DimensionTypeEnum.DENUMS) {
            return DataType.StringType;
        }
        return PADimensionModel.isStringPrimaryKeyType(dimensionSourceEntity) ? DataType.StringType : DataType.LongType;
    }

    /**
     * The data type of an entity field, from its metadata; StringType for an unknown field.
     */
    public static DataType getDataType(String entityNumber, String fieldNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        IDataEntityProperty property = entityType == null ? null : entityType.findProperty(fieldNumber);
        Class<?> type = property instanceof FieldProp ? ((FieldProp) property).getPropertyType() : String.class;
        if (type == Long.class || type == long.class) {
            return DataType.LongType;
        } else if (type == Integer.class || type == int.class) {
            return DataType.IntegerType;
        } else if (type == BigDecimal.class) {
            return DataType.BigDecimalType;
        } else if (Date.class.isAssignableFrom(type)) {
            return DataType.DateType;
        }
        return DataType.StringType;
    }

    public static List<String> getModelFieldList(DynamicObject model) {
        return buildFieldList(model, PACommonConstans.buildEntityName(model.getString("tablenumber")));
    }

    /**
     * @return a new mutable list
     */
    public static List<String> getModelDetailFieldList(DynamicObject model) {
        List<String> fields = buildFieldList(model, PACommonConstans.buildDetailEntityName(model.getString("tablenumber")));
        fields.addAll(DETAIL_FIELDS);
        return fields;
    }

    public static RowMeta getModelRowMeta(DynamicObject model) {
        return getModelRowMeta(model, getModelFieldList(model));
    }

    public static RowMeta getModelRowMeta(DynamicObject model, List<String> fields) {
        Field[] metaFields = new Field[fields.size()];
        for (int i = 0; i < metaFields.length; i++) {
            metaFields[i] = new Field(fields.get(i), getFieldDataType(model, fields.get(i)));
        }
        return new RowMeta(metaFields);
    }

    public static RowMeta getModelDetailRowMeta(DynamicObject model) {
        return getModelRowMeta(model, getModelDetailFieldList(model));
    }

    public static RowMeta getModelDetailRowMeta(DynamicObject model, List<String> fields) {
        return getModelRowMeta(model, fields);
    }

    /**
     * Splits one read into parallelism reads that together return each row exactly once: read i
     * takes the rows whose id mod parallelism is i. The given filters are copied, not changed.
     */
    public static QFilter[] parallelQFilters(int parallelism, QFilter[] filters) {
        QFilter[] result = new QFilter[parallelism];
        for (int i = 0; i < parallelism; i++) {
            QFilter qFilter = new QFilter("id", "mod", new int[]{parallelism, i});
            for (QFilter filter : filters) {
                if (filter != null) {
                    qFilter.and(filter.copy());
                }
            }
            result[i] = qFilter;
        }
        return result;
    }

    /**
     * The receiver values of a dimension as "a,b,c" (trimmed, no empty items): ids for base data,
     * the text for OTHER and the enum values for DENUMS.
     */
    public static String getDimValue(String type, String text, String idStr, String valueStr) {
        DimensionTypeEnum typeEnum = DimensionTypeEnum.getEnum(type);
        String value;
        if (typeEnum == DimensionTypeEnum.OTHER) {
            value = text;
        } else if (typeEnum == DimensionTypeEnum.DENUMS) {
            value = valueStr;
        } else {
            value = idStr;
        }
        return String.join(",", splitValues(value));
    }

    /**
     * The filter for one receiver entry. IN / NOT_IN take the comma-separated value (Long items for
     * base data with numeric keys); IS_NOTNULL excludes 0 (numeric) or blank (string) values;
     * ALL and any other condition match every row.
     */
    public static QFilter getDimQFilter(String type, String number, String baseEntityId, String condition, String value) {
        FilterConditionEnum conditionEnum = FilterConditionEnum.getFilterConditionEnum(condition);
        boolean isString = getDimDataType(type, baseEntityId) == DataType.StringType;
        if (conditionEnum == FilterConditionEnum.IN || conditionEnum == FilterConditionEnum.NOT_IN) {
            List<Object> values = new ArrayList<>();
            for (String item : splitValues(value)) {
                values.add(isString ? item : Long.valueOf(item));
            }
            return new QFilter(number, conditionEnum == FilterConditionEnum.IN ? "in" : "not in", values);
        }
        if (conditionEnum == FilterConditionEnum.IS_NOTNULL) {
            QFilter notEmpty = isString ? new QFilter(number, "not in", Arrays.asList(" ", ""))
                    : new QFilter(number, "!=", 0L);
            return notEmpty.and(new QFilter(number, "is not null", null));
        }
        return new QFilter("1", "=", 1);
    }

    private static List<String> buildFieldList(DynamicObject model, String entityNumber) {
        List<String> fields = new ArrayList<>();
        fields.add("id");
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            fields.add(entry.getDynamicObject("dimension").getString("number"));
        }
        for (DynamicObject entry : model.getDynamicObjectCollection("measure_entry")) {
            fields.add(entry.getDynamicObject("measure").getString("number"));
        }
        fields.addAll(SYSTEM_FIELDS);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        for (String field : OPTIONAL_FIELDS) {
            if (entityType != null && entityType.findProperty(field) != null) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static DataType getFieldDataType(DynamicObject model, String field) {
        for (DynamicObject entry : model.getDynamicObjectCollection("dimension_entry")) {
            DynamicObject dimension = entry.getDynamicObject("dimension");
            if (field.equals(dimension.getString("number"))) {
                return getDimDataType(dimension.getString("dimensiontype"), dimension.getString("dimensionsource_id"));
            }
        }
        for (DynamicObject entry : model.getDynamicObjectCollection("measure_entry")) {
            if (field.equals(entry.getDynamicObject("measure").getString("number"))) {
                return DataType.BigDecimalType;
            }
        }
        switch (field) {
            case "createtime":
                return DataType.DateType;
            case "importbatch":
            case "dimhash":
            case "sourceformid":
                return DataType.StringType;
            default:
                return DataType.LongType;
        }
    }

    private static List<String> splitValues(String value) {
        List<String> items = new ArrayList<>();
        if (value == null) {
            return items;
        }
        for (String item : value.split(",")) {
            if (!item.trim().isEmpty()) {
                items.add(item.trim());
            }
        }
        return items;
    }
}
