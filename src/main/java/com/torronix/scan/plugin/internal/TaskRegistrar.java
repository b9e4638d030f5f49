package com.torronix.scan.plugin.internal;

import org.gradle.api.Action;
import org.gradle.api.Task;
import org.gradle.api.tasks.TaskContainer;

public final class TaskRegistrar {
    private TaskRegistrar() {}

    /**
     * Registers the task lazily: it is created and configured only when the build needs it.
     */
    public static <T extends Task> void configure(TaskContainer tasks, String name, Class<T> type, Action<? super T> action) {
        tasks.register(name, type, action);
    }
}
