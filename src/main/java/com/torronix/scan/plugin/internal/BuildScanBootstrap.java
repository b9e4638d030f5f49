/*
 * Sets up the Gradle Enterprise extension for one build. createExtension builds it and registers
 * it in the settings container when one is given; wireExtension then exposes it on the root
 * project and registers two tasks. It also activates the build scan extension when either task is
 * scheduled. Nested builds, and check-ins that return a warning, get the minimal extension; all
 * others get the default one bound to the check-in's service reference. InitType's suffix is
 * appended to every extension and task name, so a second application registers alongside the first
 * without a name clash.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.enterprise.gradleplugin.GradleEnterpriseExtension;
import com.torronix.enterprise.gradleplugin.internal.extension.DefaultBuildScanExtension;
import com.torronix.enterprise.gradleplugin.internal.extension.DefaultGradleEnterpriseExtension;
import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseExtensionImpl;
import com.torronix.enterprise.gradleplugin.internal.extension.MinimalBuildScanExtension;
import com.torronix.enterprise.gradleplugin.internal.extension.MinimalGradleEnterpriseExtension;
import com.torronix.scan.common.tool.AgentType;
import com.torronix.scan.common.tool.BuildAgentToolVersion;
import com.torronix.scan.plugin.BuildScanExtension;
import com.torronix.scan.plugin.internal.checkin.CheckIn;
import com.torronix.scan.plugin.internal.checkin.CheckInResult;
import com.torronix.scan.plugin.internal.multi.MultiCheckIn;
import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;
import com.torronix.scan.plugin.internal.service.PluginServiceFactory;
import com.torronix.scan.plugin.internal.service.PluginServiceRef;
import com.torronix.scan.plugin.internal.publish.BuildScanPublishPreviousTask;
import com.torronix.scan.plugin.internal.publish.ProvisionKeyTask;

import java.io.File;

import javax.annotation.Nullable;

import org.gradle.api.Project;
import org.gradle.api.invocation.Gradle;
import org.gradle.api.logging.Logging;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.plugins.ExtensionContainer;
import org.gradle.api.specs.Specs;

public final class BuildScanBootstrap {
    public static final String PUBLISH_PREVIOUS_TASK = "buildScanPublishPrevious";
    public static final String PROVISION_KEY_TASK = "provisionGradleEnterpriseAccessKey";

    private BuildScanBootstrap() {}

    public static void configureBuildScan(
        InitType initType,
        BuildAgentToolVersion toolVersion,
        Gradle rootGradle, File rootProjectDir,
        @Nullable ExtensionContainer settingsGradleExtensions,
        PluginFacade pluginFacade, ProjectConfigApplicator projectConfigApplicator
    ) {
        TestFailureHook.printTestFailure();
        GradleEnterpriseExtensionImpl extension = createExtension(
            toolVersion,
            rootGradle, rootProjectDir,
            pluginFacade,
            settingsGradleExtensions,
            initType
        );
        // Wiring needs the finished extension, so it must come after createExtension.
        wireExtension(extension, rootGradle, projectConfigApplicator, initType);
    }

    private static GradleEnterpriseExtensionImpl createExtension(
        BuildAgentToolVersion toolVersion,
        Gradle gradle, File rootProjectDir,
        PluginFacade plugin,
        @Nullable ExtensionContainer settingsGradleExtensions,
        InitType initType
    ) {
        GradleServices gradleServices = GradleServices.forGradle(gradle);
        // Only the root build (no parent) checks in. Nested builds get a minimal extension under
        // the name "gradleEnterprise" with the init type's suffix.
        boolean isRootBuild = gradle.getParent() == null;
        // Nested builds return before the service factory is built, so they never run a check-in
        // and never get the default extension.
        if (!isRootBuild) {
            GradleEnterpriseExtensionImpl extension = createMinimalExtension(gradleServices);
            if (settingsGradleExtensions != null) {
                settingsGradleExtensions.add(
                    GradleEnterpriseExtension.class,
                    "gradleEnterprise" + initType.identifierSuffix,
                    extension
                );
            }
            return extension;
        }

        PluginServiceFactory pluginServiceFactory = new PluginServiceFactory(
            toolVersion,
            plugin,
            gradle.getGradleHomeDir(),
            gradle.getGradleUserHomeDir(),
            rootProjectDir,
            initType.multi
        );

        CheckInResult checkInResult;
        // Multi-application check-in is told whether this is the first application or the second;
        // single application uses CheckIn with the Gradle and agent versions taken from the tool
        // version.
        if (initType.multi) {
            checkInResult = MultiCheckIn.checkIn(
                toolVersion,
                gradleServices,
                settingsGradleExtensions,
                initType == InitType.FIRST_OF_MULTI,
                pluginServiceFactory
            );
        } else {
            checkInResult = CheckIn.checkIn(
                gradle,
                gradleServices,
                toolVersion.gradleVersion,
                toolVersion.agentVersion,
                pluginServiceFactory
            );
        }

        return createExtensionFromCheckIn(initType, gradleServices, settingsGradleExtensions, checkInResult, plugin);
    }

    private static GradleEnterpriseExtensionImpl createExtensionFromCheckIn(
        InitType initType,
        GradleServices gradleServices,
        @Nullable ExtensionContainer settingsGradleExtensions,
        CheckInResult checkInResult,
        PluginFacade plugin
    ) {
        GradleEnterpriseExtensionImpl extension;
        // Any warning from check-in is logged at warn level through the plugin's logger class and
        // leads to the minimal extension, without reading serviceRef; only a warning-free result
        // gets the default extension.
        if (checkInResult.warningMessage() != null) {
            Logging.getLogger(plugin.loggerClass).warn(checkInResult.warningMessage());
            extension = createMinimalExtension(gradleServices);
        } else {
            extension = createDefaultExtension(gradleServices, checkInResult.serviceRef());
        }
        if (settingsGradleExtensions != null) {
            // The settings container may be null; when present, the extension is registered as
            // gradleEnterprise for the first two init types or gradleEnterpriseSecondary for
            // SECOND_OF_MULTI.
            settingsGradleExtensions.add(
                GradleEnterpriseExtension.class,
                "gradleEnterprise" + initType.identifierSuffix,
                extension
            );
        }
        return extension;
    }

    private static GradleEnterpriseExtensionImpl createDefaultExtension(GradleServices gradleServices, PluginServiceRef serviceRef) {
        ObjectFactory objectFactory = gradleServices.service(ObjectFactory.class);
        // The build scan extension is created first and passed as the second constructor argument,
        // so both share the same service reference.
        return objectFactory.newInstance(
            DefaultGradleEnterpriseExtension.class,
            serviceRef,
            objectFactory.newInstance(DefaultBuildScanExtension.class, serviceRef)
        );
    }

    private static GradleEnterpriseExtensionImpl createMinimalExtension(GradleServices gradleServices) {
        ObjectFactory objectFactory = gradleServices.service(ObjectFactory.class);
        return objectFactory.newInstance(
            MinimalGradleEnterpriseExtension.class,
            objectFactory.newInstance(MinimalBuildScanExtension.class)
        );
    }

    private static void wireExtension(
        GradleEnterpriseExtensionImpl extension,
        Gradle gradle,
        ProjectConfigApplicator projectConfigApplicator,
        InitType initType
    ) {
        // Suffixed names such as provisionGradleEnterpriseAccessKeySecondary are reused by the
        // task graph check below, so both places stay in step.
        String provisionKeyTask = PROVISION_KEY_TASK + initType.identifierSuffix;
        String buildScanPublishPreviousTask = PUBLISH_PREVIOUS_TASK + initType.identifierSuffix;
        // The applicator passes the root project in as Object, hence the cast; for the Gradle
        // Enterprise plugin it is Gradle.rootProject, which runs this block once the root project
        // is available.
        projectConfigApplicator.apply(target -> {
            Project rootProject = (Project) target;
            String buildScanExtensionName = "buildScan" + initType.identifierSuffix;
            String gradleEnterpriseExtensionName = "gradleEnterprise" + initType.identifierSuffix;

            // When settings extensions were given, the settings and the root project hold the same
            // extension instance under the same name.
            rootProject.getExtensions().add(BuildScanExtension.class, buildScanExtensionName, extension.buildScanExtension());
            rootProject.getExtensions().add(GradleEnterpriseExtension.class, gradleEnterpriseExtensionName, extension);

            TaskRegistrar.configure(
                rootProject.getTasks(),
                provisionKeyTask,
                ProvisionKeyTask.class,
                task -> {
                    task.setGroup("Gradle Enterprise");
                    task.setDescription("Provisions a new access key for this build environment.");
                    // Outputs never count as up to date, so the task runs every time it is
                    // requested.
                    task.getOutputs().upToDateWhen(Specs.SATISFIES_NONE);
                }
            );
            TaskRegistrar.configure(
                rootProject.getTasks(),
                buildScanPublishPreviousTask,
                BuildScanPublishPreviousTask.class,
                task -> {
                    task.setGroup("Gradle Enterprise");
                    task.setDescription("Publishes the data captured by the last build.");
                    task.getOutputs().upToDateWhen(Specs.SATISFIES_NONE);
                }
            );

            // extension.onAfterEvaluate is deferred until the root project has been evaluated.
            rootProject.afterEvaluate(ignored -> {
                extension.onAfterEvaluate();
            });
        });

        // Registered on the Gradle instance outside the root-project block; prefixing ':' means
        // only root-project tasks match, for example :buildScanPublishPrevious.
        gradle.getTaskGraph().addTaskExecutionGraphListener(graph -> {
            if (graph.hasTask(":" + buildScanPublishPreviousTask) || graph.hasTask(":" + provisionKeyTask)) {
                extension.buildScanExtension().activate();
            }
        });
    }

    public static BuildAgentToolVersion createToolVersion(Gradle gradle) {
        // Combines the agent type, the running Gradle version and this agent's own version; the
        // plugin's feature checks go through this object.
        return new BuildAgentToolVersion(AgentType.GRADLE, gradle.getGradleVersion(), CurrentBuildAgentVersion.get());
    }

    public enum InitType {
        /**
         * FIRST_OF_FIRST and FIRST_OF_MULTI share the empty suffix and so the plain names; only
         * SECOND_OF_MULTI adds Secondary, keeping its extensions and tasks apart from the first
         * application's.
         */
        FIRST_OF_FIRST("", false),
        FIRST_OF_MULTI("", true),
        SECOND_OF_MULTI("Secondary", true);

        public final String identifierSuffix;
        public final boolean multi;

        InitType(String identifierSuffix, boolean multi) {
            this.identifierSuffix = identifierSuffix;
            this.multi = multi;
        }
    }
}
