package com.nornera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the geofencing routes of the ads API, served from stubs/data/geofencing/geofences.json.
 * GET geofences?lat=&lng=&categories=a,b answers the micro fences of those categories that lie
 * within the macro radius of the position, the macro fence centred on it (id "macro") and the
 * sleep time. POST visit_geofences (with an app_id header, else 401) and POST to a fence's
 * visit_url (https://tracking.service.example/visits/ID) keep the visit they receive.
 */
public class GeofenceArea implements BackendServer.Area {
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> visits = new CopyOnWriteArrayList<>();
    private volatile Long macroTtl;

    /** The query of every geofences request. */
    public List<String> getRequests() {
        return requests;
    }

    /** Every visit received, as "PATH BODY". */
    public List<String> getVisits() {
        return visits;
    }

    /** Gives the macro fence this ttl instead of the data's; null goes back to the data's. */
    public void setMacroTtl(Long ttl) {
        macroTtl = ttl;
    }

    @Override
    public void register(BackendServer server) {
        server.route(BackendServer.ADS + "/geofences", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(URLDecoder.decode(query, "UTF-8"));
            Map<String, String> params = new HashMap<>();
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(parts[0], URLDecoder.decode(parts.length > 1 ? parts[1] : "", "UTF-8"));
            }
            double lat = Double.parseDouble(params.get("lat"));
            double lng = Double.parseDouble(params.get("lng"));
            List<String> categories = Arrays.asList(params.get("categories").split(","));
            JSONObject data = new JSONObject(new String(Files.readAllBytes(server.data("geofencing/geofences.json")), "UTF-8"));
            JSONObject macro = data.getJSONObject("macro").put("id", "macro").put("lat", lat).put("lng", lng);
            if (macroTtl != null) {
                macro.put("ttl", macroTtl);
            }
            JSONArray micro = new JSONArray();
            JSONArray all = data.getJSONArray("micro");
            for (int i = 0; i < all.length(); i++) {
                JSONObject fence = all.getJSONObject(i);
                if (categories.contains(fence.getString("category"))
                        && distance(lat, lng, fence.getDouble("lat"), fence.getDouble("lng")) <= macro.getDouble("radius")) {
                    micro.put(fence);
                }
            }
            BackendServer.sendJson(exchange, 200, new JSONObject().put("micro", micro).put("macro", macro)
                    .put("sleep", data.getLong("sleep")).toString());
        });
        server.route(BackendServer.ADS + "/visit_geofences", exchange -> {
            String appId = exchange.getRequestHeaders().getFirst("app_id");
            if (appId == null || appId.isEmpty()) {
                BackendServer.sendJson(exchange, 401, "{\"errors\":[\"auth.invalid_app_id\"]}");
                return;
            }
            visits.add(exchange.getRequestURI().getPath() + " " + BackendServer.readBody(exchange));
            BackendServer.send(exchange, 200, "application/json", new byte[0]);
        });
        server.route("/visits/", exchange -> {
            visits.add(exchange.getRequestURI().getPath() + " " + BackendServer.readBody(exchange));
            BackendServer.send(exchange, 200, "application/json", new byte[0]);
        });
    }

    /** Metres between two positions on a sphere of the Earth's mean radius. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }
}
