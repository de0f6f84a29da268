/*
 * Collects what a handler needs to send one call: the method and URL come from the RequestConfig,
 * while the headers and body are set on the request itself. getCacheKey adds the language header
 * to the config's key, so cached answers are kept per language. Subclasses can override
 * isLoggingBody to keep the body out of logs.
 */
package com.nornera.android.private_;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Method, URL, headers and body of one HTTP call, performed by a BaseResponseHandler.
 */
public class HttpRequest
{
    private final Context context;
    private final RequestConfig config;
    /**
     * Header names are stored as given, so the Accept-Language lookup in getCacheKey is
     * case-sensitive.
     */
    private final Map<String, String> headers = new HashMap<>();
    private byte[] body;

    public HttpRequest(Context context, RequestConfig config)
    {
        this.context = context;
        this.config = config;
    }

    public RequestConfig getConfig()
    {
        return config;
    }

    public Context getContext()
    {
        return context;
    }

    public Map<String, String> getHeaders()
    {
        return headers;
    }

    public String getMethod()
    {
        return config.getMethod();
    }

    public String getUrl()
    {
        return config.getEndpoint();
    }

    /**
     * The disk cache key: the config's, and the Accept-Language header when one is set, since the
     * answer is in that language.
     */
    public String getCacheKey()
    {
        String language = headers.get("Accept-Language");
        // Example: the key "ads" with Accept-Language "fr" becomes "ads#fr".
        return language == null ? config.getCacheKey() : config.getCacheKey() + "#" + language;
    }

    public byte[] getBody()
    {
        return body;
    }

    public String getBodyString()
    {
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    public boolean isLoggingBody()
    {
        return true;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void setHeaders(Map<String, String> headers)
    {
        // Merges into the existing headers, and a repeated name takes the new value.
        this.headers.putAll(headers);
    }

    public void setBody(String body)
    {
        // Encoded as UTF-8 here and decoded the same way by getBodyString.
        this.body = body.getBytes(StandardCharsets.UTF_8);
    }

    public void setBody(byte[] body)
    {
        this.body = body;
    }

    public void setContentType(String contentType)
    {
        setHeader("Content-Type", contentType);
    }
}
