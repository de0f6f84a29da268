package com.nornera.android;

import com.nornera.android.private_.RequestConfig;
import com.nornera.stub.BackendServer;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * Starts the backend stand-in once, on 127.0.0.1 at a free port, and points nornera.server at it.
 */
public final class TestServer {

    private static BackendServer server;

    public static synchronized BackendServer start() throws IOException {
        // Started once per JVM; port 0 lets the system pick a free port.
        if (server == null) {
            server = new BackendServer(0, Paths.get("stubs/data"));
        }
        System.setProperty(RequestConfig.SERVER_PROPERTY, server.getUrl());
        return server;
    }
}
