package kd.fi.pa.common.enums;

/**
 * Status of an execution log and of its rule execution logs.
 */
public enum PASyncLogStatusEnum {
    PROCESSING("1"),
    SUCCESS("2"),
    FAILURE("3");

    private final String code;

    PASyncLogStatusEnum(String code) {
        this.code = code;
    }

    public String getCodeString() {
        return code;
    }
}
