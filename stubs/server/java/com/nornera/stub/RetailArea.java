package com.nornera.stub;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the retail routes of the maps API (each needs the maps token), served from
 * stubs/data/retail: GET /retails is retails.json, and /retails/{id}/... is a file in the folder
 * {id}, as FILES maps it. A path that no file answers (an unknown retail or map) gets 404 with the
 * error body {"errors":["retail.not_found#PATH"]}.
 * The data: retail mall-1 has two floors, map m1-f0 (floor 0: stores 101 rect, 102 polygon) and
 * map m1-f1 (floor 1: stores 201 path, 202 circle); each store's shape id is store.{id}. Retail
 * mall-2 has no maps and no stores. Each retail has a PNG image (48x32) and thumbnail (16x16).
 * Only mall-1 has a navigation graph: corridor nodes at y=200 on both floors (x=100, 200, 300),
 * joined on each floor and by stairs at x=200. Retail mall-3 (not in the list, no images) has one
 * floor, map m3-f0 with store 301, and no navigation graph.
 */
public class RetailArea implements BackendServer.Area {

    /** Path after /retails (a regular expression) and the file under stubs/data/retail that answers it. */
    private static final String[][] FILES = {
            {"", "retails.json"},
            {"/([^/]+)/areas", "$1/areas.json"},
            {"/([^/]+)/retail_maps", "$1/retail_maps.json"},
            {"/([^/]+)/retail_maps/([^/]+)/image/svg", "$1/$2.svg"},
            {"/([^/]+)/image", "$1/image.png"},
            {"/([^/]+)/image/thumb", "$1/thumb.png"},
            {"/([^/]+)/navigation_graph", "$1/navigation_graph.json"},
    };

    @Override
    public void register(BackendServer server) {
        String base = BackendServer.MAPS + "/retails";
        server.authorisedRoute(base, exchange -> {
            String path = exchange.getRequestURI().getPath().substring(base.length());
            Path file = null;
            for (String[] entry : FILES) {
                if (path.matches(entry[0])) {
                    file = server.data("retail").resolve(path.replaceAll(entry[0], entry[1]));
                }
            }
            if (!"GET".equals(exchange.getRequestMethod()) || file == null || !Files.isRegularFile(file)) {
                BackendServer.sendJson(exchange, 404, "{\"errors\":[\"retail.not_found#" + path + "\"]}");
            } else {
                String name = file.getFileName().toString();
                BackendServer.send(exchange, 200, name.endsWith(".png") ? "image/png"
                        : name.endsWith(".svg") ? "image/svg+xml" : "application/json", Files.readAllBytes(file));
            }
        });
    }
}
