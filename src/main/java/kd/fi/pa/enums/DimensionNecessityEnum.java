package kd.fi.pa.enums;

/**
 * The role a dimension plays in an analysis model (the dimension entry's necessity_dim).
 */
public enum DimensionNecessityEnum {
    ORG("1"),
    PERIOD("2"),
    ACCOUNT("3");

    private final String code;

    DimensionNecessityEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * @return the constant with this code, or null for any other code
     */
    public static DimensionNecessityEnum getEnum(String code) {
        for (DimensionNecessityEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
