package com.nornera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ads API: POST ad_for (with an app_id header) answers the first ad of
 * stubs/data/ads/ads.json of the requested type that shares a category with the request, or 204
 * (no fill); GET categories answers stubs/data/ads/categories.json in the requested locale's
 * language; GET track/... counts the ads' tracking calls; GET images/NAME serves data/ads/NAME.
 * An ad with a retail_id is given only to requests made at that retail (their location's retail_id).
 */
public class AdsArea implements BackendServer.Area {
    private final List<String> tracked = new CopyOnWriteArrayList<>();

    /** Every tracking call received, as "view?ad=ID", "click?ad=ID" or "back?ad=ID&duration=MS". */
    public List<String> getTracked() {
        return tracked;
    }

    @Override
    public void register(BackendServer server) {
        Path data = server.data("ads");
        server.route(BackendServer.ADS + "/ad_for", exchange -> {
            String appId = exchange.getRequestHeaders().getFirst("app_id");
            if (appId == null || appId.isEmpty()) {
                BackendServer.sendJson(exchange, 401, "{\"errors\":[\"auth.invalid_app_id\"]}");
                return;
            }
            JSONObject request = new JSONObject(BackendServer.readBody(exchange));
            JSONArray ads = new JSONArray(new String(Files.readAllBytes(data.resolve("ads.json")), "UTF-8"));
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                if (ad.getString("type").equals(request.getString("type")) && sharesCategory(ad, request)
                        && (!ad.has("retail_id") || ad.getString("retail_id").equals(request.optString("retail_id")))) {
                    BackendServer.sendJson(exchange, 200, new JSONObject().put("ad", ad).toString());
                    return;
                }
            }
            BackendServer.send(exchange, 204, "application/json", new byte[0]);
        });
        server.route(BackendServer.ADS + "/categories", exchange -> {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String language = query.replaceFirst("^.*locale=([A-Za-z]+).*$", "$1").toLowerCase(Locale.ROOT);
            JSONObject categories = new JSONObject(new String(Files.readAllBytes(data.resolve("categories.json")), "UTF-8"));
            JSONArray list = categories.optJSONArray(language);
            BackendServer.sendJson(exchange, 200, (list != null ? list : categories.getJSONArray("en")).toString());
        });
        server.route(BackendServer.ADS + "/track/", exchange -> {
            tracked.add(exchange.getRequestURI().getPath().substring((BackendServer.ADS + "/track/").length())
                    + "?" + exchange.getRequestURI().getQuery());
            BackendServer.send(exchange, 200, "text/plain", new byte[0]);
        });
        server.route(BackendServer.ADS + "/images/", exchange -> {
            Path file = data.resolve(exchange.getRequestURI().getPath().substring((BackendServer.ADS + "/images/").length()));
            if (Files.isRegularFile(file)) {
                BackendServer.send(exchange, 200, "image/png", Files.readAllBytes(file));
            } else {
                BackendServer.send(exchange, 404, "text/plain", new byte[0]);
            }
        });
    }

    /** A request without categories takes any ad; one with categories takes an ad of one of them. */
    private static boolean sharesCategory(JSONObject ad, JSONObject request) throws Exception {
        JSONArray wanted = request.optJSONArray("categories");
        if (wanted == null) {
            return true;
        }
        String categories = String.valueOf(ad.optJSONArray("categories"));
        for (int i = 0; i < wanted.length(); i++) {
            if (categories.contains("\"" + wanted.getString(i) + "\"")) {
                return true;
            }
        }
        return false;
    }
}
