package kd.fi.pa.engine.action;

/**
 * Marker of the action that carries out a rule.
 */
public interface IPaAction {
}
