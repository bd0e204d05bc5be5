/*
 * STAND-IN, not part of the app: the web servers that the app's track data point at. One small
 * JDK HTTP server on localhost serves the files of a folder (remote tracks and remote playlists).
 * Its port is a setting (system property "stub.port"), by default the one the track data name.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StubWebServer {

    public static final int DEFAULT_PORT = 18765;

    private final File root;
    private HttpServer server;

    public StubWebServer(File root) {
        this.root = root;
    }

    public static int port() {
        return Integer.getInteger("stub.port", DEFAULT_PORT);
    }

    public StubWebServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
        server.createContext("/", this::serveFile);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
            send(exchange, 404, "text/plain", ("Not found: " + exchange.getRequestURI()).getBytes("UTF-8"));
            return;
        }
        send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
    }

    static String contentType(String name) {
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".m3u")) return "audio/x-mpegurl";
        if (name.endsWith(".pls")) return "audio/x-scpls";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Serves the given folder (default stubs/www) until the process is stopped. */
    public static void main(String[] args) throws IOException {
        new StubWebServer(new File(args.length > 0 ? args[0] : "stubs/www")).start();
        System.out.println("Serving on http://localhost:" + port() + "/");
    }
}
