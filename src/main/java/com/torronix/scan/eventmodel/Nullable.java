package com.torronix.scan.eventmodel;

/**
 * Marks a value that may be null.
 */
public @interface Nullable {
}
