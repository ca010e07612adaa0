package kd.fi.pa.enums;

/**
 * Measure kind: ordinary amounts, or calculated running totals (measuretype "1" / "2").
 */
public enum MeasureTypeEnum {
    ORDINARY(1),
    CALCULATION(2);

    private final int code;

    MeasureTypeEnum(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
