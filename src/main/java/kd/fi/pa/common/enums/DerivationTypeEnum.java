package kd.fi.pa.common.enums;

/**
 * 派生方式: how a derivation rule finds the new dimension values.
 */
public enum DerivationTypeEnum {

    /** 映射关系 */
    DERIVATION_MAPPING_RELATIONSHIP("1"),
    /** 映射表 */
    DERIVATION_MAPPING_TABLE("2");

    private final String type;

    DerivationTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns null for an unknown type.
     */
    public static DerivationTypeEnum getDerivationTypeEnum(String type) {
        for (DerivationTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
