package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;

/**
 * Outcome of a task: code 0 failed, 1 succeeded, with a message.
 */
public class BusinessTaskResult implements Serializable {

    private static final long serialVersionUID = 5129384469211378450L;

    public static final long CODE_FAILED = 0L;
    public static final long CODE_SUCCEEDED = 1L;

    private static final String SUCCESS_MSG = "execute success";

    private final Long code;
    private final String msg;

    public BusinessTaskResult(Long code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public static BusinessTaskResult succeed() {
        return new BusinessTaskResult(CODE_SUCCEEDED, SUCCESS_MSG);
    }

    /**
     * A failed result carrying the exception's message (its class name when it has none).
     */
    public static BusinessTaskResult failed(Throwable ex) {
        return new BusinessTaskResult(CODE_FAILED, ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }

    public Long getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * @return the PASyncLogStatusEnum code: FAILURE for a failed result, SUCCESS otherwise
     */
    public String getLogStatus() {
        return getLogResultStatus() ? PASyncLogStatusEnum.SUCCESS.getCodeString() : PASyncLogStatusEnum.FAILURE.getCodeString();
    }

    /**
     * @return false for a failed result
     */
    public boolean getLogResultStatus() {
        return code != CODE_FAILED;
    }

    @Override
    public String toString() {
        return "BusinessTaskResult{code=" + code + ", msg=" + msg + "}";
    }
}
