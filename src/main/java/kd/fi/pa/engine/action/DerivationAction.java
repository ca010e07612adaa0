package kd.fi.pa.engine.action;

/**
 * Action of a derivation rule.
 */
public class DerivationAction implements IPaAction {
}
