/*
 * Host and port of an HTTP proxy, which HttpClient connects through.
 */
package com.torronix.scan.agent.http.config;

public final class ProxyConfig {
    public final String host;
    public final int port;

    public ProxyConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
