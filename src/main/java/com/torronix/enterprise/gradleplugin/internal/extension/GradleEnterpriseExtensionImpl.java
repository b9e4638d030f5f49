package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension;
import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.service.PluginServiceRef;

import javax.annotation.Nullable;

public interface GradleEnterpriseExtensionImpl extends GradleEnterpriseExtension {
    BuildScanExtension buildScanExtension();

    /**
     * Called once the root project is evaluated, so values set in its build script count.
     */
    void onAfterEvaluate();

    /**
     * The service of this build, or null where build scans are not available.
     */
    @Nullable
    PluginServiceRef serviceRef();
}
