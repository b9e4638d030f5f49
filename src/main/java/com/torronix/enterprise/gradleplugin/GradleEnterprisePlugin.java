/*
 * Entry point applied to a build's settings: it rejects any other target and Gradle versions below
 * 6.0, then decides whether to hand the settings to BuildScanBootstrap and with which init type.
 * The decision combines two inputs. The first is whether multi-application is on, meaning the tool
 * version supports it and the system property is present. The second is whether an instance of
 * this plugin class is already in the settings' plugin container.
 */
package com.torronix.enterprise.gradleplugin;

import com.torronix.annotations.Instrumented;
import com.torronix.scan.common.tool.BuildAgentToolVersion;
import com.torronix.scan.plugin.BuildScanException;
import com.torronix.scan.plugin.BuildScanPlugin;
import com.torronix.scan.plugin.internal.BuildScanBootstrap;
import com.torronix.scan.plugin.internal.PluginFacade;
import com.torronix.scan.plugin.internal.Utils;
import com.torronix.scan.plugin.internal.features.Feature;

import javax.annotation.Nonnull;

import org.gradle.api.Plugin;
import org.gradle.api.initialization.Settings;
import org.gradle.api.invocation.Gradle;

/**
 * Gradle plugin that must be applied to the settings of a build.
 */
public final class GradleEnterprisePlugin implements Plugin<Object> {
    /**
     * Only the presence of this system property is checked, so any value turns multi-application
     * on where the Gradle version supports it.
     */
    public static final String MULTI_APPLICATION_SYS_PROP = "com.torronix.scan.multi-application";
    private static final PluginFacade PLUGIN_FACADE = new PluginFacade(GradleEnterprisePlugin.class, "Gradle Enterprise");

    @Instrumented
    public void apply(@Nonnull Object target) {
        // Any target other than Settings ends in a BuildScanException whose message names the
        // actual target.
        if (target instanceof Settings) {
            applyToSettings((Settings) target);
        } else {
            throw new BuildScanException("The Gradle Enterprise plugin must be applied to the settings (was applied to " + BuildScanPlugin.pluginApplicationTargetDisplayName(target) + ")");
        }
    }

    private static void applyToSettings(Settings settingsGradle) {
        Gradle gradle = settingsGradle.getGradle();
        BuildAgentToolVersion toolVersion = BuildScanBootstrap.createToolVersion(gradle);
        // The version check runs before anything is registered, so an unsupported Gradle fails
        // with nothing half configured.
        checkGradleVersion(toolVersion);
        boolean multiApplicationFeatureEnabled = toolVersion.supports(Feature.MULTI_APPLICATION) && System.getProperties().containsKey(MULTI_APPLICATION_SYS_PROP);
        boolean alreadyApplied = isPluginAlreadyApplied(settingsGradle);
        // Multi on and already applied gives SECOND_OF_MULTI; multi on and not applied gives
        // FIRST_OF_MULTI; multi off and not applied gives FIRST_OF_FIRST; multi off and already
        // applied skips configuration entirely.
        if (multiApplicationFeatureEnabled || !alreadyApplied) {
            BuildScanBootstrap.InitType initType = multiApplicationFeatureEnabled
                ? (alreadyApplied ? BuildScanBootstrap.InitType.SECOND_OF_MULTI : BuildScanBootstrap.InitType.FIRST_OF_MULTI)
                : BuildScanBootstrap.InitType.FIRST_OF_FIRST;
            BuildScanBootstrap.configureBuildScan(
                initType, toolVersion, gradle, settingsGradle.getSettingsDir(), settingsGradle.getExtensions(),
                PLUGIN_FACADE, gradle::rootProject
            );
        }
    }

    private static void checkGradleVersion(BuildAgentToolVersion toolVersion) {
        // The legacy checks run in this order, so the first supported one picks the message; a
        // version supporting none of them gets the Gradle 1.x message.
        if (!toolVersion.supports(Feature.GRADLE_6_OR_LATER)) {
            if (toolVersion.supports(Feature.BUILD_SCAN_PRE_GRADLE_6)) {
                throw new BuildScanException(Utils.joinLines("The Gradle Enterprise plugin is not compatible with earlier than Gradle 6.0.", "Please use the build scan plugin instead."));
            }
            if (toolVersion.supports(Feature.BUILD_SCAN_1_16)) {
                throw new BuildScanException(Utils.joinLines("The Gradle Enterprise plugin is not compatible with earlier than Gradle 6.0.", "Please use version 1.16 of the build scan plugin instead."));
            }
            throw new BuildScanException(Utils.joinLines("Gradle Enterprise and build scans are not supported for Gradle 1.x.", "Please use a newer version of Gradle."));
        }
    }

    private static boolean isPluginAlreadyApplied(Settings settingsGradle) {
        // Matches on class name rather than class identity, so an instance loaded by another class
        // loader still counts as applied.
        return settingsGradle.getPlugins().stream()
            .anyMatch(plugin -> plugin.getClass().getName().equals(GradleEnterprisePlugin.class.getName()));
    }
}
