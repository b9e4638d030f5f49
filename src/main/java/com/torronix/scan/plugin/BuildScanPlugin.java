package com.torronix.scan.plugin;

public final class BuildScanPlugin {
    private BuildScanPlugin() {}

    /**
     * Gradle's own objects describe themselves, e.g. "root project 'x'".
     */
    public static String pluginApplicationTargetDisplayName(Object target) {
        return String.valueOf(target);
    }
}
