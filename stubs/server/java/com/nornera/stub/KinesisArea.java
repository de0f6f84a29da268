package com.nornera.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Amazon Kinesis PutRecords: POST / with x-amz-target Kinesis_20131202.PutRecords and
 * a signed Authorization header (any key). It decodes each record's Base64 data, keeps it, and
 * answers in the PutRecords response form. Other requests to unknown paths get 404.
 */
public class KinesisArea implements BackendServer.Area {
    private final List<String> records = new CopyOnWriteArrayList<>();

    /** The decoded data of every record received, in order. */
    public List<String> getRecords() {
        return records;
    }

    @Override
    public void register(BackendServer server) {
        server.route("/", exchange -> {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"/".equals(exchange.getRequestURI().getPath()) || !"POST".equals(exchange.getRequestMethod())
                    || !"Kinesis_20131202.PutRecords".equals(exchange.getRequestHeaders().getFirst("x-amz-target"))) {
                BackendServer.send(exchange, 404, "text/plain", new byte[0]);
            } else if (authorization == null || !authorization.startsWith("AWS4-HMAC-SHA256 Credential=")) {
                BackendServer.sendJson(exchange, 403, "{\"__type\":\"MissingAuthenticationTokenException\"}");
            } else {
                JSONArray received = new JSONObject(BackendServer.readBody(exchange)).getJSONArray("Records");
                JSONArray results = new JSONArray();
                for (int i = 0; i < received.length(); i++) {
                    byte[] data = Base64.getDecoder().decode(received.getJSONObject(i).getString("Data"));
                    records.add(new String(data, StandardCharsets.UTF_8));
                    results.put(new JSONObject().put("SequenceNumber", String.valueOf(records.size()))
                            .put("ShardId", "shardId-000000000000"));
                }
                BackendServer.send(exchange, 200, "application/x-amz-json-1.1", new JSONObject()
                        .put("FailedRecordCount", 0).put("Records", results).toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }
}
