/*
 * Creates the build's service and turns a storage failure into a result with a warning instead of
 * an exception, so the build goes on without build scans.
 */
package com.torronix.scan.plugin.internal.checkin;

import com.torronix.scan.plugin.internal.GradleServices;
import com.torronix.scan.plugin.internal.service.PluginServiceFactory;

import java.io.IOException;

import org.gradle.api.invocation.Gradle;

public final class CheckIn {
    private CheckIn() {}

    public static CheckInResult checkIn(
        Gradle gradle, GradleServices gradleServices,
        String gradleVersion, String agentVersion,
        PluginServiceFactory pluginServiceFactory
    ) {
        try {
            // Success carries no warning; failure carries a message naming the Gradle and plugin
            // versions, and a null service.
            return new CheckInResult(null, pluginServiceFactory.create(gradle, gradleServices));
        } catch (IOException e) {
            return new CheckInResult("Build scans are disabled for this build (Gradle " + gradleVersion
                + ", plugin " + agentVersion + "): the build scan storage could not be created: " + e, null);
        }
    }
}
