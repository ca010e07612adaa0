package kd.fi.pa.engine.action;

/**
 * Action of a allocation rule.
 */
public class AllocationAction implements IPaAction {
}
