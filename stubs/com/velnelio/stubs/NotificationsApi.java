/*
 * Stand-in for the business's notifications-api backend: a small HTTP server on this machine, at
 * base_url's port, that does what the app calls. It records each device's latest registration and
 * each notification open, answers 200 and prints what it recorded.
 */
package com.velnelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NotificationsApi {
    private static final String DEVICE_TOKENS = "/notifications-api/v1/deviceTokens";
    private static final String NOTIFICATIONS = "/notifications-api/v1/notifications/";

    private final HttpServer server;
    /** The latest registration of each token: its query parameters. */
    private final Map<String, Map<String, String>> devices = new LinkedHashMap<>();
    /** Each open, as {token, date}. */
    private final List<String[]> opens = new ArrayList<>();

    public NotificationsApi(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(DEVICE_TOKENS, exchange -> handle(exchange, this::registerDevice));
        server.createContext(NOTIFICATIONS, exchange -> handle(exchange, this::recordOpen));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Map<String, Map<String, String>> devices() {
        return new LinkedHashMap<>(devices);
    }

    public synchronized List<String[]> opens() {
        return new ArrayList<>(opens);
    }

    private synchronized String registerDevice(HttpExchange exchange, Map<String, String> query) {
        devices.put(query.get("token"), query);
        return "device registered: " + query;
    }

    private synchronized String recordOpen(HttpExchange exchange, Map<String, String> query) {
        String token = exchange.getRequestURI().getPath().substring(NOTIFICATIONS.length());
        opens.add(new String[]{token, query.get("date")});
        return "notification opened: token=" + token + " date=" + query.get("date");
    }

    private interface Handler {
        String record(HttpExchange exchange, Map<String, String> query);
    }

    private static void handle(HttpExchange exchange, Handler handler) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String recorded = handler.record(exchange, parseQuery(exchange.getRequestURI().getRawQuery()));
        System.out.println("notifications-api: " + recorded);
        byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }
}
