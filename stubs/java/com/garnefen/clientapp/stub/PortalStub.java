package com.garnefen.clientapp.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the news portal's API, which can't be had here: a small HTTP server on the loopback
 * address that answers GET /api/v1 as Android1Api calls it (action getNewsList, getNewsItem,
 * searchNews or getCategoriesList). It serves the news and categories of a JSON data file given
 * when it starts ({"news": [...], "categories": [...]}, each record with its "language"), such as
 * stubs/sample-data.json.
 */
public class PortalStub {

    private static final Comparator<JsonObject> NEWEST_FIRST =
            Comparator.comparing((JsonObject item) -> item.get("date").getAsString()).reversed();
    private static final Comparator<JsonObject> BY_POSITION =
            Comparator.comparingInt(item -> item.get("position").getAsInt());

    private final JsonArray news;
    private final JsonArray categories;
    private final HttpServer server;

    /**
     * Starts serving dataFile on the given port of the loopback address; port 0 takes a free one.
     */
    public PortalStub(Path dataFile, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile)) {
            JsonObject data = new Gson().fromJson(reader, JsonObject.class);
            news = data.getAsJsonArray("news");
            categories = data.getAsJsonArray("categories");
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1", this::handle);
        server.start();
    }

    /**
     * The base URL that the app's "clientapp.api.url" setting takes.
     */
    public String getUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String language = query.getOrDefault("language", "en");
        int start = Integer.parseInt(query.getOrDefault("start", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "10"));
        long categoryId = Long.parseLong(query.getOrDefault("category_id", "-1"));
        Predicate<JsonObject> inCategory = item -> categoryId == -1 || item.get("categoryId").getAsLong() == categoryId;

        JsonElement body;
        switch (String.valueOf(query.get("action"))) {
            case "getNewsList":
                body = page(select(news, language, inCategory, NEWEST_FIRST), start, limit);
                break;
            case "searchNews":
                String text = query.getOrDefault("q", "").toLowerCase(Locale.ROOT);
                body = page(select(news, language, inCategory.and(item -> contains(item, text)), NEWEST_FIRST), start, limit);
                break;
            case "getNewsItem":
                long id = Long.parseLong(query.getOrDefault("id", "-1"));
                List<JsonObject> found = select(news, language, item -> item.get("id").getAsLong() == id, NEWEST_FIRST);
                body = found.isEmpty() ? null : found.get(0);
                break;
            case "getCategoriesList":
                long parentId = Long.parseLong(query.getOrDefault("parent_id", "-1"));
                body = page(select(categories, language,
                        item -> parentId == -1 || item.get("parentId").getAsLong() == parentId, BY_POSITION), start, limit);
                break;
            default:
                body = null;
        }

        byte[] bytes = (body == null ? "{\"error\":\"not found\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The records in the language that match, in the given order. Dates in the pattern
     * yyyy-MM-dd HH:mm:ss sort as text.
     */
    private static List<JsonObject> select(JsonArray records, String language, Predicate<JsonObject> match,
                                           Comparator<JsonObject> order) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : records) {
            JsonObject item = element.getAsJsonObject();
            if (language.equals(item.get("language").getAsString()) && match.test(item)) list.add(item);
        }
        list.sort(order);
        return list;
    }

    private static boolean contains(JsonObject item, String text) {
        for (String field : new String[] {"title", "tags", "shortStory", "fullStory"}) {
            JsonElement value = item.get(field);
            if (value != null && value.getAsString().toLowerCase(Locale.ROOT).contains(text)) return true;
        }
        return false;
    }

    /**
     * Records start to start + limit - 1. Lists carry no full story: getNewsItem sends it.
     */
    private static JsonArray page(List<JsonObject> list, int start, int limit) {
        JsonArray array = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + limit); i++) {
            JsonObject item = list.get(i).deepCopy();
            item.remove("fullStory");
            array.add(item);
        }
        return array;
    }
}
