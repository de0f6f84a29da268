/*
 * Answers GET with the named config data file; anything else gets an empty 404.
 */
package com.nornera.stub;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the remote config files on S3: GET .../Config/NAME.conf serves stubs/data/config/NAME.conf.
 */
public class ConfigArea implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        String base = "/mobile-api/Android/2.01/Config/";
        server.route(base, exchange -> {
            Path file = server.data("config").resolve(exchange.getRequestURI().getPath().substring(base.length()));
            if (!"GET".equals(exchange.getRequestMethod()) || !Files.isRegularFile(file)) {
                BackendServer.send(exchange, 404, "text/plain", new byte[0]);
            } else {
                BackendServer.send(exchange, 200, "application/json", Files.readAllBytes(file));
            }
        });
    }
}
