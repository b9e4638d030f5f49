/*
 * Unchecked error the plugin's tasks throw with a message telling the user what went wrong.
 */
package com.torronix.scan.plugin;

public final class BuildScanException extends RuntimeException {
    public BuildScanException(String message) {
        super(message);
    }
}
