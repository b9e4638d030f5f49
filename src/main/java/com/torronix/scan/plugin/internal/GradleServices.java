/*
 * Wraps the service registry of one build, reached by casting the public Gradle object to Gradle's
 * internal type, and looks services up by type.
 */
package com.torronix.scan.plugin.internal;

import org.gradle.api.internal.GradleInternal;
import org.gradle.api.invocation.Gradle;
import org.gradle.internal.service.ServiceRegistry;

/**
 * Gradle's internal services of one build.
 */
public final class GradleServices {
    private final ServiceRegistry services;

    private GradleServices(ServiceRegistry services) {
        this.services = services;
    }

    /**
     * The cast fails with ClassCastException for a Gradle object that is not a GradleInternal.
     */
    public static GradleServices forGradle(Gradle gradle) {
        return new GradleServices(((GradleInternal) gradle).getServices());
    }

    public <T> T service(Class<T> type) {
        return services.get(type);
    }
}
