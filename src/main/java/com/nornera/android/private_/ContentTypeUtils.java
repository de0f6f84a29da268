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
        return new JSONObject().put("app_id", appId).put("app_secret", appSecret).toString();
    }

    /**
     * True when the received media type matches one of the accepted ones, wildcards included.
     */
    public static boolean isCompatible(String expectedAccept, String receivedContentType)
    {
        if (receivedContentType == null)
        {
            return false;
        }
        String received = mediaType(receivedContentType);
        for (String accepted : expectedAccept.split(","))
        {
            String type = mediaType(accepted);
            if (type.equals("*/*") || type.equals(received)
                    || (type.endsWith("/*") && received.startsWith(type.substring(0, type.length() - 1))))
            {
                return true;
            }
        }
        return false;
    }

    private static String mediaType(String contentType)
    {
        return contentType.split(";", 2)[0].trim().toLowerCase();
    }
}
