package kd.fi.pa.engine.model;

/**
 * A rule of a type other than derivation or allocation: its task runs no algorithm and succeeds.
 */
public class ValidateRule implements IRule {

    private static final long serialVersionUID = 3676395466432791069L;

    private final Long ruleId;

    public ValidateRule(Long ruleId) {
        this.ruleId = ruleId;
    }

    @Override
    public String toString() {
        return "ValidateRule{ruleId=" + ruleId + "}";
    }
}
