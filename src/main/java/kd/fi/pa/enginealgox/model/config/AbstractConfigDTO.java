package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;

/**
 * Base of the configs an execution passes to its rule tasks in serialised form, so every config
 * and what it holds must be Serializable.
 */
public abstract class AbstractConfigDTO implements Serializable {

    private static final long serialVersionUID = -6527158310342186720L;

    /**
     * Loads the config. Configs built entirely in their constructor need not override it.
     */
    public void initConfig() {
    }
}
