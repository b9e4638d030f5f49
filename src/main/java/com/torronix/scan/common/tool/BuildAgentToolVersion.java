/*
 * Pairs the Gradle version a build runs with the plugin's own version, and decides feature support
 * by comparing the Gradle version with each feature's minimum.
 */
package com.torronix.scan.common.tool;

import com.torronix.scan.plugin.internal.features.Feature;

public final class BuildAgentToolVersion {
    public final AgentType agentType;
    public final String gradleVersion;
    public final String agentVersion;

    public BuildAgentToolVersion(AgentType agentType, String gradleVersion, String agentVersion) {
        this.agentType = agentType;
        this.gradleVersion = gradleVersion;
        this.agentVersion = agentVersion;
    }

    /**
     * True when the Gradle version is at least the minimum: Gradle 8.10 supports
     * MULTI_APPLICATION, whose minimum is 8.9, while 8.8 does not.
     */
    public boolean supports(Feature feature) {
        return compare(gradleVersion, feature.minimumGradleVersion) >= 0;
    }

    // Compares the leading numbers of each dot-separated part, so "8.10" is above "8.9" and
    // "8.10-rc-1" counts as 8.10.
    private static int compare(String version, String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int diff = Integer.compare(number(parts, i), number(otherParts, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Missing parts and parts without leading digits count as 0, so "8" equals "8.0"; a run of
     * digits too large for an int makes parseInt throw NumberFormatException.
     */
    private static int number(String[] parts, int index) {
        String digits = index < parts.length ? parts[index].replaceAll("^(\\d*).*$", "$1") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
