/*
 * Gradle task that asks the configured server's keys endpoint for a new access key and stores it
 * per host in the Gradle user home, where the publish task reads it. Also holds the helpers both
 * tasks share: finding the service by task name, building an endpoint URL, and posting with I/O
 * failures turned into BuildScanException.
 */
package com.torronix.scan.plugin.internal.publish;

import com.torronix.enterprise.gradleplugin.internal.extension.GradleEnterpriseExtensionImpl;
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
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskAction;

public class ProvisionKeyTask extends DefaultTask {
    @Nullable
    private final PluginServiceRef service;

    public ProvisionKeyTask() {
        service = serviceOf(this, BuildScanBootstrap.PROVISION_KEY_TASK);
    }

    @TaskAction
    public void provision() throws IOException {
        URL url = endpoint(service, "keys");
        // The request has no body; any status other than 200 fails the task.
        HttpClient.Response response = post(HttpConfig.builder(), url, null);
        if (response.status != 200) {
            throw new BuildScanException("The server at " + service.server() + " did not provision an access key (HTTP " + response.status + ").");
        }
        File keyFile = service.accessKeyFile(url.getHost());
        // The parent folders may not exist yet; Files.write then replaces any earlier key for the
        // same host.
        Files.createDirectories(keyFile.getParentFile().toPath());
        Files.write(keyFile.toPath(), response.body.trim().getBytes(StandardCharsets.UTF_8));
        getLogger().lifecycle("A new access key for " + url.getHost() + " is stored in " + keyFile);
    }

    /**
     * Each task works for the instance whose extension carries the same suffix as its own name.
     */
    @Nullable
    static PluginServiceRef serviceOf(Task task, String baseName) {
        // The suffix is what follows the base name: the base name plus "Secondary" gives
        // gradleEnterpriseSecondary, and the base name alone gives gradleEnterprise.
        String suffix = task.getName().substring(baseName.length());
        Object extension = task.getProject().getExtensions().getByName("gradleEnterprise" + suffix);
        return ((GradleEnterpriseExtensionImpl) extension).serviceRef();
    }

    static URL endpoint(@Nullable PluginServiceRef service, String path) throws IOException {
        if (service == null) {
            throw new BuildScanException("Build scans are not available in this build.");
        }
        if (service.server() == null) {
            throw new BuildScanException("No server is configured: set gradleEnterprise.server in settings.gradle.");
        }
        return new URL(service.server().replaceAll("/+$", "") + "/" + path);
    }

    static HttpClient.Response post(HttpConfig.Builder config, URL url, @Nullable byte[] body) {
        try {
            return new HttpClient(config.build()).post(url, body);
        } catch (IOException e) {
            // Only I/O failures left after retries land here; HTTP error statuses come back as a
            // response for the caller to judge.
            throw new BuildScanException("The server at " + url + " did not answer: " + e);
        }
    }
}
