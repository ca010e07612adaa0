package kd.fi.pa.enums;

/**
 * Where a model row came from: source data, or an allocation, derivation or their offsets.
 */
public enum DataStatusEnum {
    SOURCE(1L),
    ALLOCATE(2L),
    OFF_ALLOCATE(3L),
    DERIVE(4L),
    OFF_DERIVE(5L);

    private final long longCode;

    DataStatusEnum(long longCode) {
        this.longCode = longCode;
    }

    public long getLongCode() {
        return longCode;
    }
}
