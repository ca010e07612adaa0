package kd.fi.pa.engine.action;

/**
 * Action of a validate rule.
 */
public class ValidateAction implements IPaAction {
}
