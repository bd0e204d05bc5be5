/*
 * STAND-IN, not part of the app: the web servers that the app's track data point at. One small
 * JDK HTTP server on localhost serves the files of a folder (remote tracks and remote playlists).
 * Its port is a setting (system property "stub.port"), by default the one the track data name.
 *
 * It also stands in for a Shoutcast-style live stream server:
 * - /stream serves audio (audio/remote.wav of the folder, repeated) to each listener for a
 *   bounded time (field streamMillis, property "stub.streamMillis", default 30000), counting the
 *   listeners connected while they are connected, and their peak and unique (by address) numbers;
 * - /7.html is the status page computed from that state:
 *   {@code <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,TITLE</body></html>}, status 1 while
 *   the server runs; MAX, BITRATE and TITLE are the fields maxListeners, bitrate and title
 *   (properties "stub.maxListeners", "stub.bitrate", "stub.title"). With statusPage false,
 *   /7.html is served as a plain file (so it is "not found", as on a server without one).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubWebServer {

    public static final int DEFAULT_PORT = 18765;

    private final File root;
    private HttpServer server;

    public volatile String title = System.getProperty("stub.title", "Stand-in Song, live");
    public volatile int bitrate = Integer.getInteger("stub.bitrate", 128);
    public volatile int maxListeners = Integer.getInteger("stub.maxListeners", 32);
    public volatile long streamMillis = Long.getLong("stub.streamMillis", 30000L);
    public volatile boolean statusPage = true;

    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peakListeners = new AtomicInteger();
    private final Set<String> listenerAddresses = ConcurrentHashMap.newKeySet();

    public StubWebServer(File root) {
        this.root = root;
    }

    public static int port() {
        return Integer.getInteger("stub.port", DEFAULT_PORT);
    }

    public StubWebServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port()), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", exchange -> {
            if (statusPage) sendStatus(exchange); else serveFile(exchange);
        });
        // One thread per connection, so that listeners of the stream block nothing else
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "stub-web-server");
            thread.setDaemon(true);
            return thread;
        }));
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

    private void serveStream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(new File(root, "audio/remote.wav").toPath());
        peakListeners.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        long end = System.currentTimeMillis() + streamMillis;
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            while (System.currentTimeMillis() < end) {
                out.write(audio);
                out.flush();
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException listenerGone) {
            // the listener hung up, or the server stopped
        } finally {
            listeners.decrementAndGet();
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        // STATUS is fixed at 1 here, whereas a Shoutcast server reports 0 while no source feeds
        // the stream.
        String body = listeners.get() + ",1," + peakListeners.get() + "," + maxListeners + ","
                + listenerAddresses.size() + "," + bitrate + "," + title.replace("&", "&amp;").replace("<", "&lt;");
        send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes("UTF-8"));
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
