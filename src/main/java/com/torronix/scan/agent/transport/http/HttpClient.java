/*
 * Sends POST requests with HttpURLConnection as an HttpConfig sets them up, with proxy, read
 * timeout, headers and retry count. post loops over send, which opens one connection per attempt,
 * writes the body, reads the whole answer as UTF-8 text and always disconnects. I/O failures are
 * retried and reported to the config's retry listener. Any HTTP status, even an error, comes back
 * as a Response.
 */
package com.torronix.scan.agent.transport.http;

import com.torronix.scan.agent.http.config.HttpConfig;
import com.torronix.scan.agent.http.config.ProxyConfig;
import com.torronix.scan.plugin.internal.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.annotation.Nullable;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Sends the plugin's requests as its HttpConfig says.
 */
public final class HttpClient {
    private final HttpConfig config;

    public HttpClient(HttpConfig config) {
        this.config = config;
    }

    /**
     * Status code and whole body of one answer; the body is empty when the server sent none.
     */
    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * Sends a POST, retried on an I/O failure up to the configured number of retries. An HTTP
     * error status is answered, not retried.
     */
    public Response post(URL url, @Nullable byte[] body) throws IOException {
        // retry counts failures so far: with retries set to 2, failures on the first and second
        // attempts call the listener with 1 and 2, and a third failure is thrown, so at most three
        // attempts; with 0 the first failure is thrown.
        for (int retry = 1; ; retry++) {
            try {
                return send(url, body);
            } catch (IOException e) {
                if (retry > config.retries) {
                    throw e;
                }
                config.retryListener.onRetry(retry, e);
            }
        }
    }

    private Response send(URL url, @Nullable byte[] body) throws IOException {
        // Only the first configured proxy is used; without a proxy argument the connection follows
        // the JVM's default proxy selection.
        HttpURLConnection connection = (HttpURLConnection) (config.proxies.isEmpty()
            ? url.openConnection()
            : url.openConnection(proxy(config.proxies.get(0))));
        try {
            if (!config.httpsRequiresTrust && connection instanceof HttpsURLConnection) {
                trustAnyCertificate((HttpsURLConnection) connection);
            }
            connection.setReadTimeout((int) config.readTimeout.toMillis());
            connection.setRequestMethod("POST");
            config.headers.forEach(connection::setRequestProperty);
            connection.setDoOutput(true);
            // Closing the output stream before asking for the status finishes the request; a null
            // body is sent as zero bytes.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body == null ? new byte[0] : body);
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null
            // when there is none, hence the check below.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            if (in != null) {
                Utils.copyStream(in, content);
                in.close();
            }
            return new Response(status, new String(content.toByteArray(), StandardCharsets.UTF_8));
        } finally {
            // Disconnecting in finally releases the connection on a success, an error status and
            // an exception alike.
            connection.disconnect();
        }
    }

    private static Proxy proxy(ProxyConfig proxyConfig) {
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyConfig.host, proxyConfig.port));
    }

    private static void trustAnyCertificate(HttpsURLConnection connection) throws IOException {
        TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{trustAll}, null);
            connection.setSSLSocketFactory(context.getSocketFactory());
            connection.setHostnameVerifier((host, session) -> true);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
