package com.callator.mobile.configuration;

/**
 * The SDK's connection settings (server URLs, protocol versions, secrets).
 */
public class ConfigurationManager extends Configuration {

    private static ConfigurationManager instance;

    private ConfigurationManager() {
        super("common");
    }

    public static synchronized ConfigurationManager getInstance() {
        if (instance == null) {
            instance = new ConfigurationManager();
        }
        return instance;
    }

    public String getString(String key) {
        return getProperty2(key);
    }

    public String getValue(String key) {
        return getProperty2(key);
    }

    public String getName() {
        return getId();
    }

    public String getConfigurationId() {
        return getId();
    }

    public String getConfigurationVersion() {
        return getVersion();
    }

    /** The config-version header is prefix_suffix: the configuration's id and version. */
    public String getVersionPrefix() {
        return getId();
    }

    public String getVersionSuffix() {
        return getVersion();
    }

    public String[] getKeys() {
        return getPropertyNames();
    }

    /**
     * Mangled items are hidden from readers of the configuration and are not unmangled here:
     * always null, which callers treat as "not configured".
     */
    public String unmangledItem(String key) {
        return null;
    }
}
