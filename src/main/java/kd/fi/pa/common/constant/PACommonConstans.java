package kd.fi.pa.common.constant;

/**
 * Entity and table names of an analysis model, built from its tablenumber.
 */
public class PACommonConstans {

    private PACommonConstans() {
    }

    public static String buildEntityName(String tableNumber) {
        return tableNumber;
    }

    public static String buildTableName(String tableNumber) {
        return "t_" + tableNumber;
    }

    public static String buildDetailEntityName(String tableNumber) {
        return tableNumber + "_detail";
    }

    public static String buildDetailTableName(String tableNumber) {
        return "t_" + tableNumber + "_detail";
    }
}
