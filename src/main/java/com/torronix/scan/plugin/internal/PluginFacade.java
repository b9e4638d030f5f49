package com.torronix.scan.plugin.internal;

/**
 * What the rest of the plugin needs to know about the plugin class that was applied.
 */
public final class PluginFacade {
    public final Class<?> loggerClass;
    public final String displayName;

    public PluginFacade(Class<?> loggerClass, String displayName) {
        this.loggerClass = loggerClass;
        this.displayName = displayName;
    }
}
