/*
 * A loopback HTTP server on the JDK's HttpServer that answers three paths with Gson-encoded JSON.
 * The token path compares the Authorization header with the Basic value built from user and
 * password and, on a match, stores a random UUID in tokens; the other two paths serve only Bearer
 * tokens found in that set. Every request, refused or not, adds its path and scheme to requests,
 * which getRequests copies. Configurations are reread from the file per request and kept when
 * updated × 1000 exceeds updated_after: updated 5 is sent for 4999, not for 5000.
 */
package com.syretor.stubs;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the SDK's online server, which cannot be had here: a small HTTP server on this
 * machine only (loopback), on the JDK's com.sun.net.httpserver.
 * <ul>
 * <li>api/v1/token gives a new bearer token for Basic credentials of its user, else 401 invalid_client;</li>
 * <li>api/v1/configurations returns the configurations of a JSON file updated after updated_after (ms);</li>
 * <li>api/v1/license is a licence server that refuses every licence ("isnotvalid", no licence).</li>
 * </ul>
 * Start: {@code java ... com.syretor.stubs.OnlineServer PORT USER PASSWORD [CONFIGURATIONS_FILE]}.
 */
public class OnlineServer {
    public static final String DEFAULT_CONFIGURATIONS = "stubs/configurations.json";
    private static final int TOKEN_SECONDS = 3600;

    private final HttpServer server;
    private final String credentials;
    private final Path configurationsFile;
    private final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    /** The scheme of the Authorization header of each request, as "path scheme". */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final Gson gson = new Gson();

    /** One configuration as the server sends it; updated is in seconds. */
    private static class Configuration {
        String name;
        String configuration;
        long updated;
    }

    public OnlineServer(int port, String userName, String password, Path configurationsFile) throws IOException {
        this.credentials = "Basic " + Base64.getEncoder()
                .encodeToString((userName + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
        this.configurationsFile = configurationsFile;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/token", this::token);
        server.createContext("/api/v1/configurations", this::configurations);
        server.createContext("/api/v1/license", this::license);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    private String authorization(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        requests.add(exchange.getRequestURI().getPath() + " " + (header == null ? "none" : header.split(" ")[0]));
        return header == null ? "" : header;
    }

    private void token(HttpExchange exchange) throws IOException {
        if (!credentials.equals(authorization(exchange))) {
            send(exchange, 401, Collections.singletonMap("error", "invalid_client"));
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        Map<String, Object> reply = new HashMap<>();
        reply.put("access_token", token);
        reply.put("token_type", "Bearer");
        reply.put("expires_in", TOKEN_SECONDS);
        send(exchange, 200, reply);
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String header = authorization(exchange);
        if (header.startsWith("Bearer ") && tokens.contains(header.substring(7))) {
            return true;
        }
        send(exchange, 401, Collections.singletonMap("error", "invalid_token"));
        return false;
    }

    private void configurations(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        String updatedAfter = form(exchange).get("updated_after");
        long after = updatedAfter == null ? 0 : Long.parseLong(updatedAfter);
        List<Configuration> all;
        try (Reader reader = Files.newBufferedReader(configurationsFile)) {
            all = gson.fromJson(reader, new TypeToken<List<Configuration>>() { }.getType());
        }
        List<Configuration> newer = new ArrayList<>();
        for (Configuration configuration : all) {
            if (configuration.updated * 1000 > after) {
                newer.add(configuration);
            }
        }
        send(exchange, 200, newer);
    }

    private void license(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            return;
        }
        Map<String, Object> reply = new HashMap<>();
        reply.put("status", "isnotvalid");
        reply.put("license", null);
        send(exchange, 200, reply);
    }

    private Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private void send(HttpExchange exchange, int code, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        OnlineServer server = new OnlineServer(Integer.parseInt(args[0]), args[1], args[2],
                Paths.get(args.length > 3 ? args[3] : DEFAULT_CONFIGURATIONS));
        server.start();
        System.out.println("Online server stand-in on " + server.getUrl());
    }
}
