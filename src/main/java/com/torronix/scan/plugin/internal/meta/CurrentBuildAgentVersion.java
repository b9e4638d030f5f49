/*
 * Reads the plugin's version from a resource next to this class, so classes loaded from another
 * folder report the version stored beside them.
 */
package com.torronix.scan.plugin.internal.meta;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public final class CurrentBuildAgentVersion {
    private CurrentBuildAgentVersion() {}

    /**
     * The plugin's own version, which the build writes into agent-version.txt.
     */
    public static String get() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            CurrentBuildAgentVersion.class.getResourceAsStream("agent-version.txt"), StandardCharsets.UTF_8))) {
            // Only the first line counts, trimmed of surrounding whitespace; an I/O error becomes
            // UncheckedIOException.
            return reader.readLine().trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
