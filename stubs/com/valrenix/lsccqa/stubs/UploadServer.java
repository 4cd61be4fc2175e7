package com.valrenix.lsccqa.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the company's upload server: a local HTTP server for the endpoint that the app's
 * Apis interface posts recorded calls to (POST /dial/upload). It refuses a request whose
 * Authorization is not a "HATP …" token, stores the body it accepts under the file name it is
 * given together with the call's parameters, and answers with what it stored.
 */
public class UploadServer {
    /** A call the server has accepted. */
    public static final class Upload {
        public final String clueID;
        public final String no;
        public final long beginMs;
        public final byte[] body;

        Upload(Map<String, String> query, byte[] body) {
            this.clueID = query.get("clueID");
            this.no = query.get("no");
            this.beginMs = Long.parseLong(query.get("beginMs"));
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    public UploadServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/dial/upload", this::upload);
        server.start();
    }

    /** The uploads accepted so far, by file name. */
    public Map<String, Upload> uploads() {
        return uploads;
    }

    public void stop() {
        server.stop(0);
    }

    private void upload(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        String filepath = query.getOrDefault("filepath", "");
        String filename = filepath.substring(filepath.lastIndexOf('/') + 1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status;
        String answer;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            answer = "{\"error\":\"POST only\"}";
        } else if (token == null || !token.startsWith("HATP ") || token.substring(5).isBlank()) {
            status = 401;
            answer = "{\"error\":\"no HATP token\"}";
        } else if (filename.isEmpty() || body.length == 0 || !query.containsKey("beginMs")) {
            status = 400;
            answer = "{\"error\":\"no file\"}";
        } else {
            uploads.put(filename, new Upload(query, body));
            status = 200;
            answer = "{\"filename\":\"" + filename + "\",\"bytes\":" + body.length + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
