package com.torronix.enterprise.gradleplugin;

import javax.annotation.Nullable;

/**
 * The gradleEnterprise extension, configured in settings.gradle or the root build script.
 */
public interface GradleEnterpriseExtension {
    /**
     * The address of the scan server, such as "https://scans.example.com".
     */
    @Nullable
    String getServer();

    void setServer(@Nullable String server);
}
