package kd.fi.pa.enums;

/**
 * Kind of dimension value: a base-data reference, free text, or enumerated text.
 */
public enum DimensionTypeEnum {
    BASEDATA("1"),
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
