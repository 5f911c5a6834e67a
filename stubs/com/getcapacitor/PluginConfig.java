/*
 * Stand-in for Capacitor's PluginConfig: the plugin's entry of the app's Capacitor config.
 */
package com.getcapacitor;

import org.json.JSONObject;

public class PluginConfig {
    private final JSONObject config;

    public PluginConfig(JSONObject config) {
        this.config = config;
    }

    public String getString(String configKey, String defaultValue) {
        return config.optString(configKey, defaultValue);
    }
}
