package com.torronix.scan.plugin.internal;

import org.gradle.api.Action;

/**
 * Hands the root project to the action once it exists, as Gradle.rootProject does.
 */
public interface ProjectConfigApplicator {
    void apply(Action<Object> action);
}
