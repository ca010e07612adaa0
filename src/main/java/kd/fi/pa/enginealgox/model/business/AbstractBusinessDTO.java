package kd.fi.pa.enginealgox.model.business;

import kd.fi.pa.enginealgox.model.config.ConfigDTOManager;

/**
 * Base of the business objects a service builds from an execution's configs.
 */
public abstract class AbstractBusinessDTO {

    private final ConfigDTOManager configDTOManager;

    /**
     * The manager may be null; subclasses then skip initBusiness.
     */
    protected AbstractBusinessDTO(ConfigDTOManager configDTOManager) {
        this.configDTOManager = configDTOManager;
    }

    public ConfigDTOManager getConfigDTOManager() {
        return configDTOManager;
    }

    /**
     * Reads the configs and builds the row metas the service needs.
     */
    public abstract void initBusiness();
}
