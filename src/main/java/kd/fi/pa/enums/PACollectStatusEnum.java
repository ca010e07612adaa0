package kd.fi.pa.enums;

/**
 * Row kind in the model tables: DETAIL 0, COLLECT (summary) 1.
 */
public enum PACollectStatusEnum {
    DETAIL(0L),
    COLLECT(1L);

    private final long longCode;

    PACollectStatusEnum(long longCode) {
        this.longCode = longCode;
    }

    public long getLongCode() {
        return longCode;
    }
}
