package com.torronix.scan.plugin.internal.service;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

import javax.annotation.Nullable;

/**
 * The plugin's service for one root build: holds the configured server and keeps the captured
 * build data and access keys in the Gradle user home.
 */
public final class PluginServiceRef {
    private final File storageDir;
    private final File gradleUserHomeDir;
    @Nullable
    private String server;
    private boolean activated;

    PluginServiceRef(File storageDir, File gradleUserHomeDir) {
        this.storageDir = storageDir;
        this.gradleUserHomeDir = gradleUserHomeDir;
    }

    public void setServer(@Nullable String server) {
        this.server = server;
    }

    @Nullable
    public String server() {
        return server;
    }

    public void activate() {
        activated = true;
    }

    public File previousBuildFile() {
        return new File(storageDir, "previous-build.properties");
    }

    public File accessKeyFile(String host) {
        return new File(gradleUserHomeDir, "enterprise/keys/" + host);
    }

    /**
     * A build that activated the build scan works for the plugin's own tasks, so it keeps the
     * previous build's data.
     */
    void buildFinished(Properties data) {
        if (activated) {
            return;
        }
        try (OutputStream out = new FileOutputStream(previousBuildFile())) {
            data.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
