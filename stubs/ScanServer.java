// Stand-in scan server, written from the plugin's own calls: `java stubs/ScanServer.java <port>`
// serves on 127.0.0.1 until stopped. POST /keys issues a new access key; POST /scans stores the
// body when it carries an issued key (else 401) and answers the address that serves it back.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ScanServer {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> KEYS = ConcurrentHashMap.newKeySet();
    private static final Map<String, byte[]> SCANS = new ConcurrentHashMap<>();

    private ScanServer() {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/keys", exchange -> {
            String key = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
            KEYS.add(key);
            answer(exchange, 200, key.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/scans", exchange -> {
            if (exchange.getRequestMethod().equals("GET")) {
                byte[] scan = SCANS.get(exchange.getRequestURI().getPath().substring("/scans/".length()));
                answer(exchange, scan == null ? 404 : 200, scan == null ? new byte[0] : scan);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !KEYS.contains(authorization.replaceFirst("^Bearer ", ""))) {
                answer(exchange, 401, new byte[0]);
                return;
            }
            String id = Long.toHexString(RANDOM.nextLong() >>> 1);
            SCANS.put(id, exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, ("http://" + exchange.getRequestHeaders().getFirst("Host") + "/scans/" + id).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Scan server listening on http://127.0.0.1:" + port);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
