/*
 * Build scan extension for a build that checked in with a service: activating it marks the shared
 * PluginServiceRef, so the finished build does not overwrite the previous build's stored data.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.service.PluginServiceRef;

import javax.inject.Inject;

public class DefaultBuildScanExtension implements BuildScanExtension {
    private final PluginServiceRef serviceRef;

    @Inject
    public DefaultBuildScanExtension(PluginServiceRef serviceRef) {
        this.serviceRef = serviceRef;
    }

    @Override
    public void activate() {
        serviceRef.activate();
    }
}
