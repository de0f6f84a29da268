package com.nornera.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the SDK's backend servers (maps, ads and location APIs, the S3 config files and
 * Kinesis), one HTTP server on 127.0.0.1. The SDK reaches it when the system property
 * "nornera.server" holds its URL: every request then keeps its path and comes here. Each area
 * registers its routes through one Area class, added in the constructor by one line; data files
 * are read from the data folder (stubs/data). Run: BackendServer PORT [DATA_DIR].
 */
public class BackendServer {
    public static final String MAPS = "/api/v1";
    public static final String ADS = "/api/v3";
    public static final String LOCATION = "/v2";

    /** One area of the backend: registers its routes on the server. */
    public interface Area {
        void register(BackendServer server);
    }

    /** Answers one request; an exception answers 500. */
    public interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private final HttpServer http;
    private final Path data;
    private final List<Area> areas = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** Starts listening at once; port 0 takes a free one. */
    public BackendServer(int port, Path data) throws IOException {
        this.data = data;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "BackendServer");
            thread.setDaemon(true);
            return thread;
        }));
        add(new OAuthArea());
        add(new ConfigArea());
        add(new KinesisArea());
        add(new RetailArea());
        add(new LocationArea());
        add(new AdsArea());
        add(new GeofenceArea());
        add(new TrackingArea());
        this.http.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(Integer.parseInt(args[0]),
                Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Backend stand-in at " + server.getUrl());
    }

    private void add(Area area) {
        areas.add(area);
        area.register(this);
    }

    /** The registered area of this type, so that a test can read what it received. */
    public <T extends Area> T area(Class<T> type) {
        for (Area area : areas) {
            if (type.isInstance(area)) {
                return type.cast(area);
            }
        }
        throw new IllegalArgumentException(type.getName());
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public Path data(String file) {
        return data.resolve(file);
    }

    /** Serves a path and everything under it; an exception answers 500. */
    public void route(String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                sendJson(exchange, 500, "{\"errors\":[\"server.error#" + e + "\"]}");
            } finally {
                exchange.close();
            }
        });
    }

    /** Like route, but a request without a token that this server issued gets 401. */
    public void authorisedRoute(String path, Handler handler) {
        route(path, exchange -> {
            if (!isAuthorised(exchange)) {
                sendJson(exchange, 401, "{\"errors\":[\"auth.invalid_token\"]}");
            } else {
                handler.handle(exchange);
            }
        });
    }

    /** True when the request's access_token header holds a token that this server issued. */
    public boolean isAuthorised(HttpExchange exchange) {
        String token = exchange.getRequestHeaders().getFirst("access_token");
        return token != null && tokens.contains(token);
    }

    public String issueToken() {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    public static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendJson(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }
}
