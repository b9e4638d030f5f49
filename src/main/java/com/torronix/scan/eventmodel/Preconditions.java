/*
 * Argument checks that return the value when it passes, so a check can wrap an assignment; null
 * raises NullPointerException and a negative raises IllegalArgumentException naming the argument.
 */
package com.torronix.scan.eventmodel;

public final class Preconditions {
    private Preconditions() {}

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    public static int checkNonNegative(int value, String name) {
        if (value < 0) {
            throw new IllegalArgumentException(name + " cannot be negative but was: " + value);
        }
        return value;
    }
}
