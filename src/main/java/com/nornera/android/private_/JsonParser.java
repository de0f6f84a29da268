/*
 * Turns response bytes into org.json objects or arrays by decoding them as UTF-8; text that isn't
 * the expected JSON type throws, e.g. an array passed to parseObject.
 */
package com.nornera.android.private_;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses UTF-8 response bodies into JSON.
 */
public final class JsonParser
{
    private JsonParser()
    {
    }

    public static JSONObject parseObject(byte[] bytes) throws Exception
    {
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    public static JSONArray parseArray(byte[] bytes) throws Exception
    {
        return new JSONArray(new String(bytes, StandardCharsets.UTF_8));
    }
}
