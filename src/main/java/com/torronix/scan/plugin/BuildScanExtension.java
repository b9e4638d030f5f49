package com.torronix.scan.plugin;

public interface BuildScanExtension {
    /**
     * Called when one of the plugin's own tasks is scheduled, so this build's data does not
     * replace the previous build's.
     */
    void activate();
}
