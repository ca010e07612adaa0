package kd.fi.pa.enums;

/**
 * Receiving condition of a rule's receiver entry (comboreceive).
 */
public enum FilterConditionEnum {
    IN("in"),
    NOT_IN("not_in"),
    ALL("all"),
    IS_NOTNULL("is_notnull");

    private final String code;

    FilterConditionEnum(String code) {
        this.code = code;
    }

    /**
     * @return the constant with this code, or null for any other code
     */
    public static FilterConditionEnum getFilterConditionEnum(String comboreceive) {
        for (FilterConditionEnum value : values()) {
            if (value.code.equals(comboreceive)) {
                return value;
            }
        }
        return null;
    }
}
