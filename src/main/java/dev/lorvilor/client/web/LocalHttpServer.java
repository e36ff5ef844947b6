package dev.lorvilor.client.web;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A small HTTP/1.1 server on 127.0.0.1 for the settings page, on java.base alone
 * (com.sun.net.httpserver lives in a module a mod's layer may not read). One request per
 * connection. The handler judges the request line and headers before the body is read, so a
 * refused request never gets to upload anything.
 */
public final class LocalHttpServer {
    private static final int MAX_HEAD_BYTES = 16 * 1024;
    private static final int MAX_BODY_BYTES = 16 << 20;
    /** A browser that stops sending mid-request frees its worker after this. */
    private static final int READ_TIMEOUT_MS = 30_000;
    /**
     * Server calls hold a worker for up to 20 s, so a few spare ones keep the page and its icons
     * loading meanwhile.
     */
    private static final int WORKERS = 8;

    private final Handler handler;
    private final ServerSocket socket;
    private final ExecutorService workers;

    public interface Handler {
        Response handle(Request request) throws Exception;

        /** Sees the request line and headers only; false answers 403 without reading the body. */
        boolean accept(Request head);
    }

    public static final class Request {
        private final String method;
        private final String path;
        private final Map<String, String> params;
        private final Map<String, String> headers;
        private byte[] body = new byte[0];

        private Request(String method, String path, Map<String, String> params, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        public String method() {
            return method;
        }

        /** The decoded path without the query. */
        public String path() {
            return path;
        }

        /** A decoded query parameter (the first one of that name), or null. */
        public String param(String name) {
            return params.get(name);
        }

        /** A header by its lower-case name (the first one of that name), or null. */
        public String header(String lowercaseName) {
            return headers.get(lowercaseName);
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public record Response(int status, String contentType, byte[] body) {
        public static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Binds a port the system picks and starts accepting at once. */
    public LocalHttpServer(Handler handler) throws IOException {
        this.handler = handler;
        socket = new ServerSocket(0, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        workers = Executors.newFixedThreadPool(WORKERS, task -> daemon(task, "Armed Mobs web"));
        daemon(this::acceptLoop, "Armed Mobs web accept").start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public boolean running() {
        return !socket.isClosed();
    }

    /** Closes the port; requests in progress are interrupted. */
    public void stop() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // Closing is all that was wanted.
        }
        workers.shutdownNow();
    }

    private static Thread daemon(Runnable task, String name) {
        // Daemon threads never keep the game from exiting.
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                try {
                    workers.execute(() -> serve(client));
                } catch (RejectedExecutionException e) {
                    client.close();
                }
            } catch (IOException e) {
                // accept fails once stop() closes the socket, which ends the loop.
            }
        }
    }

    private void serve(Socket client) {
        try (Socket connection = client) {
            connection.setSoTimeout(READ_TIMEOUT_MS);
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = connection.getOutputStream();
            write(out, answer(in, out));
        } catch (IOException e) {
            // The browser went away or stalled; there is no one to answer.
        }
    }

    private Response answer(InputStream in, OutputStream out) throws IOException {
        Request request = readHead(in);
        if (request == null) {
            return Response.text(400, "Bad request");
        }
        if (!handler.accept(request)) {
            return Response.text(403, "Forbidden");
        }
        if (request.header("transfer-encoding") != null) {
            return Response.text(411, "Length required");
        }
        long length;
        try {
            length = request.header("content-length") == null ? 0 : Long.parseLong(request.header("content-length"));
        } catch (NumberFormatException e) {
            length = -1;
        }
        if (length < 0) {
            return Response.text(400, "Bad request");
        }
        if (length > MAX_BODY_BYTES) {
            return Response.text(413, "Request too large");
        }
        // curl and some other clients wait for this before they send a body.
        if (length > 0 && "100-continue".equalsIgnoreCase(request.header("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        request.body = in.readNBytes((int) length);
        if (request.body.length < length) {
            throw new IOException("The body was cut off");
        }
        try {
            return handler.handle(request);
        } catch (Exception e) {
            return Response.text(500, "Internal error: " + e);
        }
    }

    /** The request line and headers, or null when they are not HTTP/1.x or too long. */
    private static Request readHead(InputStream in) throws IOException {
        int[] budget = {MAX_HEAD_BYTES};
        String line = readLine(in, budget);
        String[] parts = line == null ? new String[0] : line.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) {
            return null;
        }
        Map<String, String> headers = new HashMap<>();
        while (true) {
            line = readLine(in, budget);
            if (line == null) {
                return null;
            }
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            if (colon <= 0) {
                return null;
            }
            headers.putIfAbsent(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
        }
        try {
            URI target = new URI(parts[1]);
            Map<String, String> params = new HashMap<>();
            if (target.getRawQuery() != null) {
                for (String pair : target.getRawQuery().split("&")) {
                    int eq = pair.indexOf('=');
                    String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                    params.putIfAbsent(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            return new Request(parts[0], target.getPath() == null ? "" : target.getPath(), params, headers);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return null;
        }
    }

    /** One line without its CRLF (a bare LF is taken too); null at the end of input or past the budget. */
    private static String readLine(InputStream in, int[] budget) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0 || --budget[0] < 0) {
                return null;
            }
            line.write(b);
        }
        byte[] bytes = line.toByteArray();
        int end = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, end, StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, Response response) throws IOException {
        byte[] body = response.body() == null ? new byte[0] : response.body();
        String head = "HTTP/1.1 " + response.status() + " " + reason(response.status()) + "\r\n"
                + "Content-Type: " + response.contentType() + "\r\n"
                + "Content-Length: " + body.length + "\r\n"
                // Nothing of a session may be served again from a cache after it ends.
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        return switch (status) {
            case 200 -> "OK";
            case 400 -> "Bad Request";
            case 403 -> "Forbidden";
            case 404 -> "Not Found";
            case 405 -> "Method Not Allowed";
            case 411 -> "Length Required";
            case 413 -> "Content Too Large";
            case 500 -> "Internal Server Error";
            case 503 -> "Service Unavailable";
            case 504 -> "Gateway Timeout";
            default -> "";
        };
    }
}
