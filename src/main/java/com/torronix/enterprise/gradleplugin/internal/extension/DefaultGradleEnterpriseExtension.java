/*
 * Extension for a build with a service: it keeps the configuration as the minimal extension does,
 * and adds the service it answers from serviceRef.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.service.PluginServiceRef;

import javax.inject.Inject;

public class DefaultGradleEnterpriseExtension extends MinimalGradleEnterpriseExtension {
    private final PluginServiceRef serviceRef;

    @Inject
    public DefaultGradleEnterpriseExtension(PluginServiceRef serviceRef, BuildScanExtension buildScan) {
        super(buildScan);
        this.serviceRef = serviceRef;
    }

    @Override
    public void onAfterEvaluate() {
        // The server is copied only after the root project is evaluated, so a value set in the
        // root build script reaches the service; a later change does not.
        serviceRef.setServer(getServer());
    }

    @Override
    public PluginServiceRef serviceRef() {
        return serviceRef;
    }
}
