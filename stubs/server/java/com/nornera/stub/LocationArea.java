package com.nornera.stub;

import com.nornera.android.private_.LocationProto;
import com.nornera.android.private_.ScanResultProto;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the location server: POST {location}/location/locate (authorised) reads the protobuf
 * Location request and answers the LocationResult JSON. The position is the signal-weighted mean of
 * the scanned access points known in stubs/data/location/access_points.json, on the floor and in the
 * retail of the strongest one; its floor_precision is the share of the known power heard from other
 * floors and retails in % (0 when all of it is on that floor; the SDK counts above 50 unreliable),
 * and its lat/lng the device's own fix when the request carries one, else those of the strongest
 * access point when it has them. Its out_ts is the time of that position: the fix's location_time,
 * else the scan's indoor_timestamp. A scan with no known access point gets "location.not_found"
 * (404).
 */
public class LocationArea implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        server.authorisedRoute(BackendServer.LOCATION + "/location/locate", exchange -> {
            LocationProto.Location request = LocationProto.Location.parseFrom(exchange.getRequestBody());
            JSONArray known = new JSONArray(new String(Files.readAllBytes(server.data("location/access_points.json")), "UTF-8"));
            Map<String, JSONObject> points = new HashMap<>();
            for (int i = 0; i < known.length(); i++) {
                points.put(known.getJSONObject(i).getString("bssid"), known.getJSONObject(i));
            }
            JSONObject strongest = null;
            int strongestLevel = Integer.MIN_VALUE;
            for (ScanResultProto scan : request.getScanResultList()) {
                JSONObject point = points.get(scan.getAccessPoint().getBssid());
                if (point != null && scan.getLevel() > strongestLevel) {
                    strongest = point;
                    strongestLevel = scan.getLevel();
                }
            }
            if (strongest == null) {
                BackendServer.sendJson(exchange, 404, "{\"errors\":[\"location.not_found\"]}");
                return;
            }
            // Received power in mW weighs each known access point in the strongest one's retail and floor.
            Map<JSONObject, Double> weights = new HashMap<>();
            double knownPower = 0;
            for (ScanResultProto scan : request.getScanResultList()) {
                JSONObject point = points.get(scan.getAccessPoint().getBssid());
                knownPower += point != null ? Math.pow(10, scan.getLevel() / 10.0) : 0;
                if (point != null && point.getInt("floor") == strongest.getInt("floor")
                        && point.getString("retail_id").equals(strongest.getString("retail_id"))) {
                    weights.put(point, Math.pow(10, scan.getLevel() / 10.0));
                }
            }
            double total = 0, x = 0, y = 0, spread = 0;
            for (Map.Entry<JSONObject, Double> entry : weights.entrySet()) {
                total += entry.getValue();
                x += entry.getValue() * entry.getKey().getDouble("x");
                y += entry.getValue() * entry.getKey().getDouble("y");
            }
            x /= total;
            y /= total;
            for (Map.Entry<JSONObject, Double> entry : weights.entrySet()) {
                spread += entry.getValue() * Math.hypot(entry.getKey().getDouble("x") - x, entry.getKey().getDouble("y") - y);
            }
            JSONObject result = new JSONObject()
                    .put("x", x).put("y", y).put("z", strongest.getInt("floor"))
                    .put("precision", Math.max(1, spread / total))
                    .put("floor_precision", 100 * (1 - total / knownPower))
                    .put("lat", strongest.opt("lat")).put("lng", strongest.opt("lng"))
                    .put("retail_id", strongest.getString("retail_id"))
                    .put("in_ts", request.getIndoorTimestamp())
                    .put("out_ts", request.getIndoorTimestamp());
            if (request.hasLatitude() && request.hasLongitude()) {
                result.put("lat", request.getLatitude()).put("lng", request.getLongitude())
                        .put("out_ts", request.getLocationTime());
            }
            BackendServer.sendJson(exchange, 200, result.toString());
        });
    }
}
