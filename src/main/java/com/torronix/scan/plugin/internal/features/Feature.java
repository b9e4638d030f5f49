package com.torronix.scan.plugin.internal.features;

/**
 * Each feature with the lowest Gradle version that supports it.
 */
public enum Feature {
    BUILD_SCAN_1_16("2.0"),
    BUILD_SCAN_PRE_GRADLE_6("5.0"),
    GRADLE_6_OR_LATER("6.0"),
    MULTI_APPLICATION("8.9");

    public final String minimumGradleVersion;

    Feature(String minimumGradleVersion) {
        this.minimumGradleVersion = minimumGradleVersion;
    }
}
