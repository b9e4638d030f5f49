/*
 * Immutable pair of a read timeout and a retry count for an HTTP connection.
 */
package com.torronix.scan.agent.transport.http;

import java.time.Duration;

public final class ConnectionSpec {
    public final Duration readTimeout;
    public final int retries;

    public ConnectionSpec(Duration readTimeout, int retries) {
        this.readTimeout = readTimeout;
        this.retries = retries;
    }
}
