/*
 * Runs the JDK's built-in HTTP server on loopback with one root handler that answers every request
 * from two path-keyed maps filled by serve. serve can run on the test thread while the server
 * thread handles requests, so both maps are concurrent. The proxy properties are set only after
 * start, once the chosen port is known.
 */
package net.calsazo.idreesabkar;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A local HTTP server for tests. It becomes the JVM's HTTP proxy, so the app's own URLs (any host)
 * reach it unchanged; it answers by path. close() stops it and removes the proxy settings.
 */
final class LocalHttpServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();

    LocalHttpServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // getPath leaves out the query and the host, so the lookup uses the bare path whatever
            // host the proxied URL named.
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", types.get(path));
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        // Only http.* properties are set, so only plain http URLs are routed through this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // An empty list replaces the JVM's default exemptions for local hosts, so every http host
        // goes through the proxy.
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Serves body with that content type at path (the path of the app's URL). */
    LocalHttpServer serve(String path, String contentType, byte[] body) {
        bodies.put(path, body);
        types.put(path, contentType);
        return this;
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }
}
