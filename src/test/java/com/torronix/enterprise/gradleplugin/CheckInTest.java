/*
 * End-to-end tests that run the example build through the Gradle stub and check what the plugin
 * stores and prints. They cover capture of each build, the server handed over after root project
 * evaluation, the fallback when storage cannot be made, included builds, and a second application
 * from another class loader. The temporary folder serves as Gradle user home, so each test reads
 * the stored previous-build properties from there.
 */
package com.torronix.enterprise.gradleplugin;

import static com.torronix.enterprise.gradleplugin.Builds.assertContains;
import static com.torronix.enterprise.gradleplugin.Builds.gradle;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torronix.scan.plugin.internal.meta.CurrentBuildAgentVersion;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CheckInTest {
    /**
     * Read from the same resource the plugin reads, so expectations follow the built plugin
     * version.
     */
    private static final String VERSION = CurrentBuildAgentVersion.get();

    @TempDir
    Path dir;

    private Properties previousBuild(String version) throws IOException {
        Properties data = new Properties();
        // The path matches PluginServiceFactory's storage folder with the user home set to the
        // test folder.
        try (Reader in = Files.newBufferedReader(dir.resolve("build-scan-data/" + version + "/previous-build.properties"))) {
            data.load(in);
        }
        return data;
    }

    /**
     * Includes a build that applies the plugin as the example does, and answers its settings file.
     */
    private static Path includedBuild(Path project) throws IOException {
        // The included build gets the same settings file as the root, so it applies the plugin
        // too.
        Path settings = Files.createDirectories(project.resolve("included")).resolve("settings.gradle");
        Files.copy(project.resolve("settings.gradle"), settings);
        Builds.append(project.resolve("settings.gradle"), "includeBuild 'included'");
        return settings;
    }

    @Test
    void eachBuildIsCapturedUnlessItActivatesTheBuildScan() throws Exception {
        Path project = Builds.example(dir);
        // A task that always fails, so the next run captures a failed outcome.
        Builds.append(project.resolve("build.gradle"), "tasks.register('bad') { doLast { throw new GradleException('boom') } }");
        gradle(0, dir, project, "hello");
        Properties data = previousBuild(VERSION);
        // One joined assertion checks tasks, outcome, the stub's Gradle version, agent name and
        // root folder.
        assertEquals("hello SUCCESS 8.10 Gradle Enterprise " + VERSION + " " + project, String.join(" ", data.getProperty("tasks"),
            data.getProperty("outcome"), data.getProperty("gradleVersion"), data.getProperty("agent"), data.getProperty("rootProjectDir")));
        assertTrue(data.containsKey("gradleHome"));
        assertTrue(Long.parseLong(data.getProperty("startTime")) <= Long.parseLong(data.getProperty("endTime")));

        gradle(1, dir, project, "bad");
        data = previousBuild(VERSION);
        assertEquals("bad FAILED", data.getProperty("tasks") + " " + data.getProperty("outcome"));
        assertContains(data.getProperty("failure"), "Execution failed for task ':bad'.");

        // Nothing listens on the free port, so publishing fails; it runs the plugin's own task, so
        // the stored data still describes the bad build.
        gradle(1, dir, project, "-DscanServer=http://localhost:" + Builds.freePort(), "buildScanPublishPrevious");
        assertEquals("bad", previousBuild(VERSION).getProperty("tasks"));
    }

    @Test
    void serverSetInTheRootBuildScriptIsHandedToTheService() throws Exception {
        Path project = Builds.example(dir);
        String server = "http://localhost:" + Builds.freePort() + "/from-build-script";
        Builds.append(project.resolve("build.gradle"), "gradleEnterprise.server = '" + server + "'");
        // The address is set only in the root build script, which onAfterEvaluate hands to the
        // service, and the unreachable port yields "did not answer" for its keys endpoint.
        assertContains(gradle(1, dir, project, "provisionGradleEnterpriseAccessKey"), "The server at " + server + "/keys did not answer");
    }

    @Test
    void storageThatCannotBeMadeLogsTheWarningAndLeavesTheMinimalExtension() throws Exception {
        // A plain file where the version folder belongs makes createDirectories fail during
        // check-in.
        Files.createDirectories(dir.resolve("build-scan-data"));
        Files.createFile(dir.resolve("build-scan-data/" + VERSION));
        // --continue keeps the build going past the failing provisioning task, so hello's output
        // appears next to the minimal extension's "not available" error.
        assertContains(gradle(1, dir, Builds.example(dir), "--continue", "hello", "provisionGradleEnterpriseAccessKey"),
            "Build scans are disabled for this build (Gradle 8.10, plugin " + VERSION
                + "): the build scan storage could not be created: java.nio.file.FileAlreadyExistsException",
            "Hello from the example build", "> Build scans are not available in this build.");
    }

    @Test
    void includedBuildGetsTheMinimalExtensionAndNeverChecksIn() throws Exception {
        Path project = Builds.example(dir);
        Builds.append(includedBuild(project), "println 'included: ' + settings.extensions.getByName('gradleEnterprise').class.simpleName");
        // Gradle adds _Decorated to classes it instantiates; the stored data names the root
        // project folder, not the included one.
        assertContains(gradle(0, dir, project, "hello"), "included: MinimalGradleEnterpriseExtension_Decorated");
        assertEquals(project.toString(), previousBuild(VERSION).getProperty("rootProjectDir"));
    }

    @Test
    void multiApplicationSetsUpASecondInstanceUnlessItIsTheSameVersion() throws Exception {
        Path project = Builds.example(dir);
        Path copy = dir.resolve("copy");
        // Copying the compiled classes gives the init script its own copy of the plugin, loaded
        // apart from the one the example applies.
        Builds.copy(Builds.ROOT.resolve("target/classes"), copy);
        Path initScript = Builds.secondApplication(project, copy);
        includedBuild(project);
        Builds.append(project.resolve("build.gradle"), "println 'project extensions: ' + extensions.extensionsSchema.elements*.name");
        // Both runs pass the same system property and init script; tasks --all lists every task,
        // including the secondary ones.
        String[] arguments = {"-Dcom.torronix.scan.multi-application", "-I", initScript.toString(), "tasks", "--all"};
        // With the same version the second application is turned away with a warning, yet its
        // secondary extensions and tasks are still registered.
        assertContains(gradle(0, dir, project, arguments),
            "The plugin version " + VERSION + " is applied a second time",
            "settings extensions: [ext, gradleEnterprise, gradleEnterpriseSecondary]",
            "buildScan, gradleEnterprise, buildScanSecondary, gradleEnterpriseSecondary",
            "buildScanPublishPreviousSecondary - ", "provisionGradleEnterpriseAccessKeySecondary - ");

        // Changing the copy's version resource makes the second application report 9.9.9, so it
        // checks in and stores its own data under that version.
        Files.writeString(copy.resolve("com/torronix/scan/plugin/internal/meta/agent-version.txt"), "9.9.9");
        assertFalse(gradle(0, dir, project, arguments).contains("applied a second time"));
        assertEquals("Gradle Enterprise 9.9.9", previousBuild("9.9.9").getProperty("agent"));
    }
}
