/*
 * Gradle task that uploads the data stored by the previous build to the configured server's scans
 * endpoint. It signs the request with a stored access key when one exists, and logs the address
 * the server answers with.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.scan.agent.http.config.HttpConfig;
import com.torronix.scan.agent.transport.http.HttpClient;
import com.torronix.scan.plugin.BuildScanException;
import com.torronix.scan.plugin.internal.BuildScanBootstrap;
import com.torronix.scan.plugin.internal.service.PluginServiceRef;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.annotation.Nullable;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.TaskAction;

public class BuildScanPublishPreviousTask extends DefaultTask {
    @Nullable
    private final PluginServiceRef service;

    public BuildScanPublishPreviousTask() {
        // Resolving the service at construction ties this task to the instance whose extension
        // shares its name suffix; it is null for an instance without a service.
        service = ProvisionKeyTask.serviceOf(this, BuildScanBootstrap.PUBLISH_PREVIOUS_TASK);
    }

    @TaskAction
    public void publish() throws IOException {
        // endpoint throws for a null service or server, so the calls on service below are reached
        // only with both set.
        URL url = ProvisionKeyTask.endpoint(service, "scans");
        File data = service.previousBuildFile();
        if (!data.isFile()) {
            throw new BuildScanException("No previous build data to publish: run a build first.");
        }
        File keyFile = service.accessKeyFile(url.getHost());
        HttpConfig.Builder config = HttpConfig.builder();
        // Without a key file for the host the upload is sent without an Authorization header.
        if (keyFile.isFile()) {
            config.putHeader("Authorization", "Bearer " + new String(Files.readAllBytes(keyFile.toPath()), StandardCharsets.UTF_8));
        }
        HttpClient.Response response = ProvisionKeyTask.post(config, url, Files.readAllBytes(data.toPath()));
        // 401 means the key was refused; the message points at the key file and the provisioning
        // task that replaces it.
        if (response.status == 401) {
            throw new BuildScanException("The server at " + service.server() + " refused the access key for " + url.getHost()
                + " (stored in " + keyFile + "): run " + BuildScanBootstrap.PROVISION_KEY_TASK + " for a new one.");
        }
        if (response.status != 200) {
            throw new BuildScanException("The server at " + service.server() + " did not accept the build (HTTP " + response.status + ").");
        }
        // The server's body, trimmed, is taken as the published build's address.
        getLogger().lifecycle("The previous build is published at " + response.body.trim());
    }
}
