package kd.fi.pa.enums;

/**
 * Data situation of a model row.
 */
public enum PASituationTypeEnum {
    ACTUAL(1L);

    private final long longCode;

    PASituationTypeEnum(long longCode) {
        this.longCode = longCode;
    }

    public long getLongCode() {
        return longCode;
    }
}
