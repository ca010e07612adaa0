package kd.fi.pa.common.enums;

/**
 * How an allocation rule shares amounts: fixed ratios, by account amounts, or by a share factor.
 */
public enum ShareTypeEnum {
    SHARE_FIXED("1"),
    SHARE_SUBJECT("2"),
    SHARE_FACTOR("3");

    private final String code;

    ShareTypeEnum(String code) {
        this.code = code;
    }

    /**
     * @return the constant with this code, or null for any other code
     */
    public static ShareTypeEnum getShareTypeEnum(String code) {
        for (ShareTypeEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
