package com.nornera.stub;

import com.nornera.android.private_.FingerprintProtos;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the indoor tracking routes (each needs the maps token): GET
 * {location}/navigation_data?retail_id=ID answers the map calibration stubs/data/tracking/ID.json
 * (map_scale in map units per metre, rotation in degrees, cs_level, lat, lng), 404 for a retail
 * without one; POST {maps}/crowd/fingerprints reads a protobuf Fingerprint and keeps it, so that a
 * test can read the fingerprints back. The test retail is the retail stand-in's mall-1.
 */
public class TrackingArea implements BackendServer.Area {
    private final List<FingerprintProtos.Fingerprint> fingerprints = new CopyOnWriteArrayList<>();

    @Override
    public void register(BackendServer server) {
        server.authorisedRoute(BackendServer.LOCATION + "/navigation_data", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            Path file = server.data("tracking").resolve((query == null ? "" : query.replace("retail_id=", "")) + ".json");
            if (query == null || !Files.isRegularFile(file)) {
                BackendServer.sendJson(exchange, 404, "{\"errors\":[\"location.not_found\"]}");
            } else {
                BackendServer.send(exchange, 200, "application/json", Files.readAllBytes(file));
            }
        });
        server.authorisedRoute(BackendServer.MAPS + "/crowd/fingerprints", exchange -> {
            fingerprints.add(FingerprintProtos.Fingerprint.parseFrom(exchange.getRequestBody()));
            BackendServer.sendJson(exchange, 200, "{}");
        });
    }

    public List<FingerprintProtos.Fingerprint> getFingerprints() {
        return fingerprints;
    }
}
