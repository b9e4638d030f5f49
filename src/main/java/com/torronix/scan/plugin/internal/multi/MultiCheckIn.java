/*
 * Check-in for settings the plugin may be applied to more than once. The first application records
 * its plugin version in the settings' extra properties. A later application with that same version
 * is turned away with a warning and no service. A later one with another version, or finding no
 * recorded version, checks in on its own through CheckIn, so each version gets its own service.
 */
package com.torronix.scan.plugin.internal.multi;

import com.torronix.scan.common.tool.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.GradleServices;
import com.torronix.scan.plugin.internal.checkin.CheckIn;
import com.torronix.scan.plugin.internal.checkin.CheckInResult;
import com.torronix.scan.plugin.internal.service.PluginServiceFactory;

import org.gradle.api.invocation.Gradle;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.plugins.ExtraPropertiesExtension;

public final class MultiCheckIn {
    /**
     * The two applications may come from different class loaders, so they meet through the
     * settings' extra properties rather than a shared class.
     */
    private static final String AGENT_VERSION_PROPERTY = "com.torronix.scan.multi-application.agent-version";

    private MultiCheckIn() {}

    public static CheckInResult checkIn(
        BuildAgentToolVersion toolVersion,
        GradleServices gradleServices,
        ExtensionContainer settingsGradleExtensions,
        boolean first,
        PluginServiceFactory pluginServiceFactory
    ) {
        ExtraPropertiesExtension extraProperties = settingsGradleExtensions.getExtraProperties();
        if (first) {
            extraProperties.set(AGENT_VERSION_PROPERTY, toolVersion.agentVersion);
        } else if (extraProperties.has(AGENT_VERSION_PROPERTY) && toolVersion.agentVersion.equals(extraProperties.get(AGENT_VERSION_PROPERTY))) {
            return new CheckInResult("The plugin version " + toolVersion.agentVersion
                + " is applied a second time; the second application is ignored.", null);
        }
        // The Gradle object is taken from the build's own services, so callers pass only the
        // registry.
        return CheckIn.checkIn(
            gradleServices.service(Gradle.class), gradleServices,
            toolVersion.gradleVersion, toolVersion.agentVersion,
            pluginServiceFactory
        );
    }
}
