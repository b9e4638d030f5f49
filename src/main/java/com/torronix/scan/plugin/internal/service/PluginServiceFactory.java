/*
 * Creates a root build's PluginServiceRef with a storage folder under the Gradle user home, keyed
 * by plugin version. It also registers a build-finished callback that gathers the build's tasks,
 * times, outcome and environment into properties and hands them to the service to store.
 */
package com.torronix.scan.plugin.internal.service;

import com.torronix.scan.common.tool.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.GradleServices;
import com.torronix.scan.plugin.internal.PluginFacade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nullable;

import org.gradle.api.invocation.Gradle;
import org.gradle.internal.buildevents.BuildStartedTime;

public final class PluginServiceFactory {
    private final BuildAgentToolVersion toolVersion;
    private final PluginFacade plugin;
    @Nullable
    private final File gradleHomeDir;
    private final File gradleUserHomeDir;
    private final File rootProjectDir;

    public PluginServiceFactory(
        BuildAgentToolVersion toolVersion, PluginFacade plugin,
        @Nullable File gradleHomeDir, File gradleUserHomeDir, File rootProjectDir,
        boolean multi
    ) {
        this.toolVersion = toolVersion;
        this.plugin = plugin;
        this.gradleHomeDir = gradleHomeDir;
        this.gradleUserHomeDir = gradleUserHomeDir;
        this.rootProjectDir = rootProjectDir;
    }

    /**
     * Creates the service of this root build, which captures the build when it finishes. Throws
     * when the service's storage cannot be made.
     */
    public PluginServiceRef create(Gradle gradle, GradleServices gradleServices) throws IOException {
        // Each plugin version gets its own folder, e.g. build-scan-data/9.9.9, so two versions in
        // one build keep separate data.
        File storageDir = new File(gradleUserHomeDir, "build-scan-data/" + toolVersion.agentVersion);
        // Throws FileAlreadyExistsException when a plain file has the folder's name, which CheckIn
        // turns into a warning.
        Files.createDirectories(storageDir.toPath());
        PluginServiceRef service = new PluginServiceRef(storageDir, gradleUserHomeDir);
        // Start time and requested task names are read now, at check-in, while the callback reads
        // the end time when the build finishes.
        long startTime = gradleServices.service(BuildStartedTime.class).getStartTime();
        List<String> tasks = gradle.getStartParameter().getTaskNames();
        gradle.buildFinished(result -> {
            Properties data = new Properties();
            data.setProperty("tasks", String.join(" ", tasks));
            data.setProperty("startTime", Long.toString(startTime));
            data.setProperty("endTime", Long.toString(System.currentTimeMillis()));
            // The failure key exists only for failed builds, and a failure without a message is
            // stored as "null".
            data.setProperty("outcome", result.getFailure() == null ? "SUCCESS" : "FAILED");
            if (result.getFailure() != null) {
                data.setProperty("failure", String.valueOf(result.getFailure().getMessage()));
            }
            data.setProperty("gradleVersion", toolVersion.gradleVersion);
            // With display name "Gradle Enterprise" and version 9.9.9 this stores "Gradle
            // Enterprise 9.9.9".
            data.setProperty("agent", plugin.displayName + " " + toolVersion.agentVersion);
            data.setProperty("rootProjectDir", rootProjectDir.getPath());
            // String.valueOf stores "null" when no Gradle home is known, so the key is always
            // present.
            data.setProperty("gradleHome", String.valueOf(gradleHomeDir));
            service.buildFinished(data);
        });
        return service;
    }
}
