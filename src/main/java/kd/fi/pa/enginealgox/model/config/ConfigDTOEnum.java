package kd.fi.pa.enginealgox.model.config;

/**
 * Keys of the configs held by ConfigDTOManager.
 */
public enum ConfigDTOEnum {
    MODEL,
    LOG,
    DERIVATION,
    ALLOCATION
}
