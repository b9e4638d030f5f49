/*
 * Holds HTTP client settings in final fields: read timeout, retry count and listener, HTTPS trust
 * requirement, proxies and extra headers. They are filled through the nested Builder, either
 * directly or via configure, which hands a fresh builder to a callback and then builds it. Every
 * read timeout, default or explicit, passes through readTimeoutFrom, so the system property wins
 * over any value set in code.
 */
package com.torronix.scan.agent.http.config;

import com.torronix.scan.agent.transport.http.ConnectionSpec;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class HttpConfig {

    public static final String READ_TIMEOUT_PROPERTY = "com.torronix.enterprise.http.timeout.readMillis";

    public final Duration readTimeout;
    public final int retries;
    public final RetryListener retryListener;
    public final boolean httpsRequiresTrust;
    public final List<ProxyConfig> proxies;
    public final Map<String, String> headers;

    private HttpConfig(
        Duration readTimeout, int retries,
        RetryListener retryListener,
        boolean httpsRequiresTrust,
        List<ProxyConfig> proxies,
        Map<String, String> headers

    ) {
        this.readTimeout = readTimeout;
        this.retries = retries;
        this.retryListener = retryListener;
        this.httpsRequiresTrust = httpsRequiresTrust;
        this.proxies = proxies;
        this.headers = headers;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static HttpConfig configure(Consumer<? super Builder> configAction) {
        Builder builder = builder();
        configAction.accept(builder);
        return builder.build();
    }

    public static final class Builder {
        private int retries = 2;
        /**
         * Defaults to 5 seconds; with the property set to 30000 this becomes 30 seconds instead. A
         * property that is not a whole number makes Long.parseLong throw NumberFormatException as
         * soon as a builder is created.
         */
        private Duration readTimeout = readTimeoutFrom(Duration.ofSeconds(5));
        private RetryListener retryListener = RetryListener.DEFAULT;
        private final List<ProxyConfig> proxies = new ArrayList<>();
        private boolean httpsRequiresTrust = true;
        /**
         * Stays null until the first putHeader, which lets build tell that no header was ever
         * added.
         */
        private Map<String, String> headers;

        public HttpConfig.Builder putHeader(String key, String value) {
            if (headers == null) {
                headers = new HashMap<>();
            }
            // A repeated key replaces the earlier value.
            headers.put(key, value);
            return this;
        }

        public HttpConfig.Builder setRetries(int retries) {
            this.retries = retries;
            return this;
        }

        public HttpConfig.Builder setReadTimeout(Duration readTimeout) {
            // Even an explicitly set timeout is replaced by the system property when that is set.
            this.readTimeout = readTimeoutFrom(readTimeout);
            return this;
        }

        public HttpConfig.Builder setRetryListener(RetryListener retryListener) {
            this.retryListener = retryListener;
            return this;
        }

        public HttpConfig.Builder setHttpsRequiresTrust(boolean httpsRequiresTrust) {
            this.httpsRequiresTrust = httpsRequiresTrust;
            return this;
        }

        public HttpConfig.Builder allowUntrustedHttps() {
            return setHttpsRequiresTrust(false);
        }

        public HttpConfig.Builder copyFrom(ConnectionSpec connection) {
            // Takes timeout and retries from the connection spec; the timeout is still subject to
            // the property override.
            return setReadTimeout(connection.readTimeout).setRetries(connection.retries);
        }

        public HttpConfig.Builder addProxy(ProxyConfig proxyConfig) {
            proxies.add(proxyConfig);
            return this;
        }

        public HttpConfig.Builder addProxies(List<ProxyConfig> proxies) {
            // Appends in the given order after any proxies already added; duplicates are kept.
            proxies.forEach(this::addProxy);
            return this;
        }

        public HttpConfig build() {
            return new HttpConfig(
                readTimeout, retries, retryListener,
                httpsRequiresTrust, proxies,
                headers == null
                    ? Collections.emptyMap()
                    : Collections.unmodifiableMap(headers)
            );
        }
    }

    // The system property, when set, overrides the given read timeout
    private static Duration readTimeoutFrom(Duration defaultValue) {
        // The default goes to milliseconds and back, so sub-millisecond parts are dropped, for
        // example 1500 microseconds becomes 1 millisecond.
        return Duration.ofMillis(
            Long.parseLong(
                System.getProperty(
                    READ_TIMEOUT_PROPERTY, Long.toString(defaultValue.toMillis())
                )
            )
        );
    }
}
