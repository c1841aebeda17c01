/*
 * Stand-in for the collector server that the agent posts to (the real one can't be had here).
 * It listens on 127.0.0.1, accepts POST <base>/trace, <base>/log and the WebView bridge's
 * <base>/m/<endpoint>, inflates each zlib-deflated JSON body, parses it, keeps what it received
 * and prints one line per span or log record. It answers 200, or 400 to a body it cannot inflate
 * or parse.
 */
package io.valvadex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.InflaterInputStream;

public class CollectorServer {

    /** One span, log record or bridge payload, with the whole body that carried it. */
    public static final class Item {
        public final String path;
        public final String name;
        public final Map<String, String> attributes;
        public final Map<String, List<String>> headers;
        public final Object json;

        Item(String path, String name, Map<String, String> attributes,
             Map<String, List<String>> headers, Object json) {
            this.path = path;
            this.name = name;
            this.attributes = attributes;
            this.headers = headers;
            this.json = json;
        }

        @Override
        public String toString() {
            return path + " " + name + " screen_name=" + attributes.get("screen_name")
                    + " component_type=" + attributes.get("component_type")
                    + " status_code=" + attributes.get("status_code");
        }
    }

    private final HttpServer server;
    private final List<Item> items = new ArrayList<>();

    public CollectorServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("collector.port", "4318"));
        CollectorServer collector = new CollectorServer(port);
        collector.start();
        System.out.println("Collector listening on " + collector.baseUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Item> items() {
        return new ArrayList<>(items);
    }

    /** Waits until an item matches, or returns null after the timeout. */
    public synchronized Item await(Predicate<Item> match, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Item item : items) {
                if (match.test(item)) return item;
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        try (InputStream body = exchange.getRequestBody()) {
            InputStream in = "deflate".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new InflaterInputStream(body) : body;
            String text = new String(readAll(in), StandardCharsets.UTF_8);
            // A request without a body (a plain GET) is answered and not kept.
            if (!text.isEmpty()) {
                record(path, exchange.getRequestHeaders(), new JSONParser().parse(text));
            }
        } catch (Exception e) {
            System.out.println(path + " unreadable body: " + e);
            status = 400;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private synchronized void record(String path, Map<String, List<String>> headers, Object json) {
        List<Item> arrived = new ArrayList<>();
        if (path.endsWith("/trace")) {
            for (Object scope : array(((JSONObject) json).get("scopeSpans"))) {
                for (Object span : array(((JSONObject) scope).get("spans"))) {
                    arrived.add(item(path, headers, json, (JSONObject) span));
                }
            }
        } else if (path.endsWith("/log")) {
            for (Object resource : array(((JSONObject) json).get("resource_logs"))) {
                for (Object scope : array(((JSONObject) resource).get("scope_logs"))) {
                    for (Object log : array(((JSONObject) scope).get("log_records"))) {
                        arrived.add(item(path, headers, json, (JSONObject) log));
                    }
                }
            }
        } else {
            arrived.add(new Item(path, path.substring(path.lastIndexOf('/') + 1),
                    new LinkedHashMap<>(), headers, json));
        }
        for (Item item : arrived) {
            System.out.println(item);
        }
        items.addAll(arrived);
        notifyAll();
    }

    private static Item item(String path, Map<String, List<String>> headers, Object json, JSONObject entry) {
        Map<String, String> attributes = new LinkedHashMap<>();
        for (Object attribute : array(entry.get("attributes"))) {
            JSONObject pair = (JSONObject) attribute;
            attributes.put(String.valueOf(pair.get("key")), String.valueOf(pair.get("value")));
        }
        return new Item(path, String.valueOf(entry.get("name")), attributes, headers, json);
    }

    private static JSONArray array(Object value) {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
