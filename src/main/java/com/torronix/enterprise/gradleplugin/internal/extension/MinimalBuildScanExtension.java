package com.torronix.enterprise.gradleplugin.internal.extension;

import com.torronix.scan.plugin.BuildScanExtension;

/**
 * For nested builds and failed check-ins: there is no service, so nothing to activate.
 */
public class MinimalBuildScanExtension implements BuildScanExtension {
    @Override
    public void activate() {
    }
}
