package com.nornera.android.private_;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Content types and bodies of the requests.
 */
public final class ContentTypeUtils
{
    private ContentTypeUtils()
    {
    }

    public static String jsonContentType()
    {
        return "application/json";
    }

    /**
     * The token request body, with the keys under which the credentials are stored.
     */
    public static String buildAuthBody(String appId, String appSecret) throws JSONException
    {
        // JSONObject escapes the values, so quotes in the secret stay inside the string.
        return new JSONObject().put("app_id", appId).put("app_secret", appSecret).toString();
    }

    /**
     * True when the received content type is the accepted one, parameters such as the charset aside.
     */
    public static boolean isCompatible(String expectedAccept, String receivedContentType)
    {
        // Prefix match: "application/json; charset=utf-8" passes, and a null type never does.
        return receivedContentType != null && receivedContentType.startsWith(expectedAccept);
    }
}
