package kd.fi.pa.enginealgox.model.config;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * The configs of one execution, by key.
 */
public class ConfigDTOManager implements Serializable {

    private static final long serialVersionUID = 4196507719838361752L;

    private final Map<ConfigDTOEnum, AbstractConfigDTO> configMap = new EnumMap<>(ConfigDTOEnum.class);

    /**
     * Replaces any config already held under the key.
     */
    public ConfigDTOManager putConfig(ConfigDTOEnum key, AbstractConfigDTO config) {
        configMap.put(key, config);
        return this;
    }

    /**
     * @return the config under the key, or null when none was put
     */
    public AbstractConfigDTO getConfig(ConfigDTOEnum key) {
        return configMap.get(key);
    }
}
