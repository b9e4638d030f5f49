/*
 * Plain holder of the server setting and the build scan extension, with no service: serviceRef
 * answers null, which the plugin's tasks report as build scans being unavailable, and
 * onAfterEvaluate does nothing.
 */
package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.service.PluginServiceRef;

import javax.annotation.Nullable;
import javax.inject.Inject;

/**
 * For nested builds and failed check-ins: keeps the configuration, but has no service.
 */
public class MinimalGradleEnterpriseExtension implements GradleEnterpriseExtensionImpl {
    private final BuildScanExtension buildScan;
    @Nullable
    private String server;

    @Inject
    public MinimalGradleEnterpriseExtension(BuildScanExtension buildScan) {
        this.buildScan = buildScan;
    }

    @Nullable
    @Override
    public String getServer() {
        return server;
    }

    @Override
    public void setServer(@Nullable String server) {
        this.server = server;
    }

    @Override
    public BuildScanExtension buildScanExtension() {
        return buildScan;
    }

    /**
     * There is no service to hand the server to; the subclass with a service overrides this.
     */
    @Override
    public void onAfterEvaluate() {
    }

    @Nullable
    @Override
    public PluginServiceRef serviceRef() {
        return null;
    }
}
