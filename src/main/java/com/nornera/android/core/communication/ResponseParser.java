/*
 * Turns raw response bytes into a typed value. The shared instances parse a JSON object, a JSON
 * array or a Bitmap, and any failure comes out as an exception from parse.
 */
package com.nornera.android.core.communication;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.nornera.android.private_.JsonParser;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public interface ResponseParser<T> {

    T parse(final byte[] response) throws Exception;

    ResponseParser<JSONObject> JSON_OBJECT_PARSER =
            new ResponseParser<JSONObject>() {

                @Override
                public JSONObject parse(byte[] response) throws Exception {
                    return JsonParser.parseObject(response);
                }
            };

    ResponseParser<JSONArray> JSON_ARRAY_PARSER =
            new ResponseParser<JSONArray>() {

                @Override
                public JSONArray parse(byte[] response) throws Exception {
                    return JsonParser.parseArray(response);
                }
            };

    ResponseParser<Bitmap> BITMAP_PARSER =
            new ResponseParser<Bitmap>() {

                @Override
                public Bitmap parse(byte[] response) throws Exception {
                    // decodeByteArray yields null for bytes it cannot decode, and that null
                    // becomes an IOException instead of a null result. In executeRequest, a parse
                    // exception clears the cached response.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(response, 0, response.length);
                    if (bitmap == null) {
                        throw new IOException("Not an image");
                    }
                    return bitmap;
                }
            };
}
