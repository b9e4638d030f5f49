/*
 * Starts a scan server process on a free port before each test and destroys it afterwards. The
 * example build is pointed at it with the scanServer property to check how access keys are
 * provisioned and how the previous build's data is published. Each build goes through the local
 * helper, which fixes the directory, project and server argument, so a test varies only the
 * expected exit status and the single task.
 */
package com.torronix.enterprise.gradleplugin;

import static com.torronix.enterprise.gradleplugin.Builds.assertContains;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PublishTest {
    @TempDir
    Path dir;
    private Path project;
    private String server;
    private Process scanServer;

    @BeforeEach
    void startServer() throws Exception {
        project = Builds.example(dir);
        // A port is taken fresh for every test, so each server starts empty.
        int port = Builds.freePort();
        server = "-DscanServer=http://localhost:" + port;
        scanServer = Builds.scanServer(port);
    }

    @AfterEach
    void stopServer() {
        scanServer.destroy();
    }

    private String gradle(int exitStatus, String task) throws Exception {
        return Builds.gradle(exitStatus, dir, project, server, task);
    }

    @Test
    void provisionStoresANewKeyUnderTheServersHost() throws Exception {
        // The key is stored under the server's host name only, without the port.
        Path keyFile = dir.resolve("enterprise/keys/localhost");
        assertContains(gradle(0, "provisionGradleEnterpriseAccessKey"), "A new access key for localhost is stored in " + keyFile);
        String first = Files.readString(keyFile);
        gradle(0, "provisionGradleEnterpriseAccessKey");
        // Provisioning again replaces the stored key rather than keeping the first one.
        assertNotEquals(first, Files.readString(keyFile));

        // The assignment runs after the plugin is configured, so it overrides the -DscanServer
        // value and the build must fail.
        Builds.append(project.resolve("build.gradle"), "gradleEnterprise.server = null");
        assertContains(gradle(1, "provisionGradleEnterpriseAccessKey"), "No server is configured");
    }

    @Test
    void publishSendsThePreviousBuildWithTheKey() throws Exception {
        // Order matters: hello leaves previous build data, and the key must exist before
        // publishing.
        gradle(0, "hello");
        gradle(0, "provisionGradleEnterpriseAccessKey");
        String output = gradle(0, "buildScanPublishPrevious");
        // (?s) lets .* cross newlines, so the whole output is replaced by the captured address.
        String address = output.replaceAll("(?s).*The previous build is published at (\\S+).*", "$1");
        // Fetching the returned address must give back the published data, which records the task
        // that ran.
        assertContains(new String(new URL(address).openStream().readAllBytes()), "tasks=hello");
    }

    @Test
    void publishFailsWithoutDataWithARefusedKeyAndAfterTheRetriesWithoutAServer() throws Exception {
        // Nothing has been built yet in this fresh directory.
        assertContains(gradle(1, "buildScanPublishPrevious"), "No previous build data to publish");

        gradle(0, "hello");
        // createDirectories returns the directory, so the fake key file is written in one step
        // with a value the server never issued.
        Files.writeString(Files.createDirectories(dir.resolve("enterprise/keys")).resolve("localhost"), "not-issued");
        assertContains(gradle(1, "buildScanPublishPrevious"), "refused the access key for localhost");

        scanServer.destroy();
        // Waiting makes sure the server is gone before the next build tries to connect.
        scanServer.waitFor();
        // HttpConfig's two retries, each told to the retry listener, and then the failure
        String output = gradle(1, "buildScanPublishPrevious");
        assertContains(output, "retry 1", "retry 2", "/scans did not answer: java.net.ConnectException");
        assertFalse(output.contains("retry 3"), output);
    }

}
