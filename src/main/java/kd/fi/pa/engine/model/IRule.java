package kd.fi.pa.engine.model;

import java.io.Serializable;

/**
 * Marker of a business rule model (derivation, allocation or validation).
 */
public interface IRule extends Serializable {
}
