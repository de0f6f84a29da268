package com.nornera.stub;

import org.json.JSONObject;

/**
 * Stand-in OAuth token endpoints of the maps and ads APIs: POST {"app_id","app_secret"} gets a
 * fresh random token when both are present; empty credentials get 401.
 */
public class OAuthArea implements BackendServer.Area {
    @Override
    public void register(BackendServer server) {
        for (String base : new String[] {BackendServer.MAPS, BackendServer.ADS}) {
            server.route(base + "/oauth/token", exchange -> {
                String text = BackendServer.readBody(exchange);
                JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
                if (!"POST".equals(exchange.getRequestMethod())) {
                    BackendServer.sendJson(exchange, 405, "{\"errors\":[\"auth.method\"]}");
                } else if (body.optString("app_id").isEmpty() || body.optString("app_secret").isEmpty()) {
                    BackendServer.sendJson(exchange, 401, "{\"errors\":[\"auth.invalid_credentials\"]}");
                } else {
                    BackendServer.sendJson(exchange, 200, new JSONObject()
                            .put("access_token", server.issueToken()).put("expires_in", 3600).toString());
                }
            });
        }
    }
}
