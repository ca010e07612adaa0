package kd.fi.pa.enums;

/**
 * Kind of dimension value: free text or enumerated text; a base-data reference has code "1", no constant.
 */
public enum DimensionTypeEnum {
    OTHER("2"),
    DENUMS("3");

    private final String code;

    DimensionTypeEnum(String code) {
        this.code = code;
    }

    /**
     * @return the constant with this code, or null for any other code
     */
    public static DimensionTypeEnum getEnum(String dimensionType) {
        for (DimensionTypeEnum value : values()) {
            if (value.code.equals(dimensionType)) {
                return value;
            }
        }
        return null;
    }
}
