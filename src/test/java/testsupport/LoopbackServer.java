package testsupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for tests: serves byte bodies by path, honours Range with 206 and
 * Content-Range unless told not to, answers other paths with a status of their own, and records each request.
 */
public class LoopbackServer {

    /** One request as the server saw it. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(HttpExchange exchange, byte[] body) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().toString();
            this.headers = exchange.getRequestHeaders();
            this.body = body;
        }

        /**
         * Returns the first value, or null when absent; HttpServer's Headers match names
         * regardless of case, so "RANGE" finds a "Range" header.
         */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /**
     * Handler threads add to this list while the test thread reads it, hence the copy-on-write
     * list.
     */
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();
    private volatile int chunkDelayMillis;
    private volatile int responseDelayMillis;
    private volatile boolean rangeIgnored;
    private final HttpServer server;

    public LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void serve(String path, byte[] body) {
        bodies.put(path, body);
    }

    public void status(String path, int status) {
        statuses.put(path, status);
    }

    /** Sleeps this long between 1 KiB chunks of a body. */
    public void setChunkDelay(int millis) {
        chunkDelayMillis = millis;
    }

    /** Sleeps this long before answering. */
    public void setResponseDelay(int millis) {
        responseDelayMillis = millis;
    }

    /** Answers every request with the whole body and 200, as a server without Range support. */
    public void setRangeIgnored(boolean ignored) {
        rangeIgnored = ignored;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The request body is read to the end and recorded first, so even requests answered with an
     * error status appear in requests.
     */
    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream input = exchange.getRequestBody()) {
            requests.add(new Request(exchange, readAll(input)));
        }
        String path = exchange.getRequestURI().getPath();
        try {
            Thread.sleep(responseDelayMillis);
            Integer status = statuses.get(path);
            byte[] body = bodies.get(path);
            // A configured status wins over a body, and a path with neither gets 404; a length of
            // -1 sends no body.
            if (status != null || body == null) {
                exchange.sendResponseHeaders(status != null ? status : 404, -1);
                return;
            }
            // For POST the body just recorded is echoed back in place of the served body, though
            // the path must still have a served body to get here.
            if ("POST".equals(exchange.getRequestMethod())) {
                body = requests.get(requests.size() - 1).body;
            }
            int from = 0;
            // Only the start offset N of "bytes=N-" is used, and any end is ignored. For
            // "bytes=100-" on 49152 bytes, from is 100, Content-Range is "bytes 100-49151/49152",
            // and the 206 declares 49052 bytes.
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=") && !rangeIgnored) {
                from = Integer.parseInt(range.substring(6, range.indexOf('-')));
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
                exchange.sendResponseHeaders(206, body.length - from);
            } else {
                exchange.sendResponseHeaders(200, body.length);
            }
            try (OutputStream output = exchange.getResponseBody()) {
                // Sends 1 KiB at a time with a flush after each, so the client sees the data
                // arrive gradually and a chunk delay stretches the transfer.
                for (int offset = from; offset < body.length; offset += 1024) {
                    output.write(body, offset, Math.min(1024, body.length - offset));
                    output.flush();
                    if (chunkDelayMillis > 0) {
                        Thread.sleep(chunkDelayMillis);
                    }
                }
            }
        } catch (InterruptedException | IOException e) {
            // An interrupt, or a write failing because the client went away, ends the exchange by
            // closing it with no further response.
            exchange.close();
        }
    }

    private static byte[] readAll(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /** Bytes 0, 1, 2, ... of the given length. */
    public static byte[] sample(int length) {
        // The cast keeps the low 8 bits, so the values wrap every 256 bytes: index 256 holds 0
        // again.
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }
}
