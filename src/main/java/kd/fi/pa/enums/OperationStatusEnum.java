package kd.fi.pa.enums;

/**
 * Whether a detail row has been summarised yet: UNUSED 0, USED 1.
 */
public enum OperationStatusEnum {
    UNUSED(0L),
    USED(1L);

    private final long longCode;

    OperationStatusEnum(long longCode) {
        this.longCode = longCode;
    }

    public long getLongCode() {
        return longCode;
    }
}
