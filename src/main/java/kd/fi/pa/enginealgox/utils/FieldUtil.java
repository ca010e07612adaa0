package kd.fi.pa.enginealgox.utils;

/**
 * Field-name formats that keep the columns of joined or mapped data sets apart.
 */
public class FieldUtil {

    private FieldUtil() {
    }

    public static String sourceFormat(String field) {
        return "source_" + field;
    }

    public static String targetFormat(String field) {
        return "target_" + field;
    }

    public static String modelFormat(String field) {
        return "model_" + field;
    }

    public static String otherFormat(String field) {
        return "other_" + field;
    }

    public static String valueFormat(String field) {
        return field + "_value";
    }

    /**
     * The same as valueFormat(otherFormat(field)).
     */
    public static String otherValueFormat(String field) {
        return valueFormat(otherFormat(field));
    }

    public static String dimValueFormat(String field) {
        return "dimvalue_" + field;
    }

    /**
     * Cache key of the serialised config of an execution log.
     */
    public static String configFormat(String logId) {
        return "pa_config_" + logId;
    }
}
