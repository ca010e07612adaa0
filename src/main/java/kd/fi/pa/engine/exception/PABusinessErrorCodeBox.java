package kd.fi.pa.engine.exception;

/**
 * Error codes carried by PABusinessException.
 */
public class PABusinessErrorCodeBox {

    public static final String SYSTEM = "pa.system";

    private PABusinessErrorCodeBox() {
    }
}
