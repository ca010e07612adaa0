package kd.fi.pa.engine.exception;

/**
 * Business failure of an execution, with an error code from PABusinessErrorCodeBox.
 */
public class PABusinessException extends RuntimeException {

    private static final long serialVersionUID = 2905418326619437216L;

    private final String code;

    public PABusinessException(String code, String msg) {
        super(msg);
        this.code = code;
    }

    public PABusinessException(Exception cause, String code, String msg) {
        super(msg, cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
