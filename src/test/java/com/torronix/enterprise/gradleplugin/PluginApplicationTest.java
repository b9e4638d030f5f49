/*
 * Runs the example build through Builds.gradle and checks its console output. The checks cover the
 * tasks and extensions the plugin registers, the error when it is applied to a project, and that a
 * second application from another class loader adds nothing. They also cover that the
 * scan.exception property prints a stack trace while the build still succeeds. The last test skips
 * the build and calls BuildAgentToolVersion.supports directly.
 */
package com.torronix.enterprise.gradleplugin;

import static com.torronix.enterprise.gradleplugin.Builds.assertContains;
import static com.torronix.enterprise.gradleplugin.Builds.gradle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torronix.scan.common.tool.AgentType;
import com.torronix.scan.common.tool.BuildAgentToolVersion;
import com.torronix.scan.plugin.internal.features.Feature;

import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginApplicationTest {
    /**
     * JUnit gives each test a new directory, which is handed to both Builds.example and
     * Builds.gradle.
     */
    @TempDir
    Path dir;

    @Test
    void appliedToSettingsRegistersExtensionsAndTasks() throws Exception {
        Path project = Builds.example(dir);
        Builds.append(project.resolve("build.gradle"),
            "println \"server: ${gradleEnterprise.server}, extensions: ${extensions.extensionsSchema.elements*.name}\"");
        // The leading 0 is the expected exit status; tasks and hello run in one build, so both
        // outputs land in one string.
        String output = gradle(0, dir, project, "-DscanServer=http://localhost:1234", "tasks", "hello");
        assertContains(output, "Gradle Enterprise tasks\n-----------------------\n"
            + "buildScanPublishPrevious - Publishes the data captured by the last build.\n"
            + "provisionGradleEnterpriseAccessKey - Provisions a new access key for this build environment.",
            "server: http://localhost:1234, extensions: [ext, buildScan, gradleEnterprise,",
            "Hello from the example build");
    }

    @Test
    void appliedToAProjectFailsNamingIt() throws Exception {
        Path project = Builds.example(dir);
        Builds.append(project.resolve("build.gradle"), "apply plugin: 'com.torronix.enterprise'");
        assertContains(gradle(1, dir, project, "hello"),
            "The Gradle Enterprise plugin must be applied to the settings (was applied to root project 'example')");
    }

    @Test
    void repeatedApplicationFromAnotherClassLoaderAddsNothing() throws Exception {
        Path project = Builds.example(dir);
        Path initScript = Builds.secondApplication(project, Builds.ROOT.resolve("target/classes"));
        String output = gradle(0, dir, project, "-I", initScript.toString(), "tasks");
        assertContains(output, "settings extensions: [ext, gradleEnterprise]");
        // split drops trailing empty parts, so two parts means the task name occurs exactly once:
        // listed once, not twice.
        assertEquals(2, output.split("provisionGradleEnterpriseAccessKey").length, output);
        assertFalse(output.contains("Secondary"), output);
    }

    @Test
    void scanExceptionPrintsTheTestingErrorAndTheBuildGoesOn() throws Exception {
        // The exit status stays 0, and the trace's first frame must be TestFailureHook.
        assertContains(gradle(0, dir, Builds.example(dir), "-Dscan.exception", "hello"),
            "java.lang.RuntimeException: error for testing\n\tat com.torronix.scan.plugin.internal.TestFailureHook");
    }

    @Test
    void gradleVersionPicksTheCompatibilityMessage() {
        // 1.x; 2.0 to 4.x; 5.x; 6.0 or later; and numbers, not text: 8.10 is above 8.9
        assertEquals("[false, true, false, true, false, true, true, false]", Arrays.toString(new boolean[]{
            supports("1.12", Feature.BUILD_SCAN_1_16), supports("2.0", Feature.BUILD_SCAN_1_16),
            supports("4.10.3", Feature.BUILD_SCAN_PRE_GRADLE_6), supports("5.0", Feature.BUILD_SCAN_PRE_GRADLE_6),
            supports("5.6.4", Feature.GRADLE_6_OR_LATER), supports("6.0", Feature.GRADLE_6_OR_LATER),
            supports("8.10", Feature.MULTI_APPLICATION), supports("8.8", Feature.MULTI_APPLICATION)}));
    }

    private static boolean supports(String gradleVersion, Feature feature) {
        // The third argument is the same for every case, so only the Gradle version decides the
        // result.
        return new BuildAgentToolVersion(AgentType.GRADLE, gradleVersion, "1.0").supports(feature);
    }
}
