/*
 * Prints a stack trace of a new RuntimeException to standard output whenever the scan.exception
 * system property is set, to any value.
 */
package com.torronix.scan.plugin.internal;

public final class TestFailureHook {
    public static void printTestFailure() {
        if (System.getProperty("scan.exception") != null) {
            new RuntimeException("error for testing").printStackTrace(System.out);
        }
    }

    private TestFailureHook() {}
}
