package com.nornera.android.private_;

/**
 * One endpoint: its URL (with %s placeholders until withParams fills them), HTTP method and cache
 * policy. When the system property "nornera.server" is set (e.g. "http://127.0.0.1:8089"), its value
 * replaces the scheme, host and port of every URL, and the path is kept.
 */
public class RequestConfig
{
    public static final String SERVER_PROPERTY = "nornera.server";

    /**
     * Method codes: 0 is GET and 1 is POST.
     */
    private final int method;
    private final String template;
    private final boolean cached;
    private Object[] params = new Object[0];
    private String url;

    private RequestConfig(int method, String template, boolean cached)
    {
        this.method = method;
        this.template = template;
        this.cached = cached;
    }

    public RequestConfig(int method, String url)
    {
        this(method, url, false);
    }

    public RequestConfig(RequestConfig config)
    {
        this(config.method, config.template, config.cached);
        // The params array is shared with the original, not copied.
        this.params = config.params;
        this.url = config.url;
    }

    /**
     * A cached GET.
     */
    public static RequestConfig of(String url)
    {
        // Method code 0, which getMethod reports as GET.
        return new RequestConfig(0, url, true);
    }

    /**
     * An uncached POST.
     */
    public static RequestConfig ofAuthorized(String url)
    {
        return new RequestConfig(1, url, false);
    }

    public static RequestConfig forUrl(String url)
    {
        return new RequestConfig(1, url, false);
    }

    public RequestConfig withParams(String... params)
    {
        this.params = params;
        return this;
    }

    public RequestConfig build()
    {
        // A template with fewer %s than params ignores the extra ones. One with more throws
        // MissingFormatArgumentException.
        url = String.format(template, params);
        return this;
    }

    public String getEndpoint()
    {
        // Before build, the raw template with its placeholders is returned.
        return redirect(url != null ? url : template);
    }

    public String getMethod()
    {
        return method == 1 ? "POST" : "GET";
    }

    public boolean shouldCache()
    {
        return cached;
    }

    /**
     * The key is never redirected, so switching servers with the property reads the same cache
     * entries.
     */
    public String getCacheKey()
    {
        return url != null ? url : template;
    }

    private static String redirect(String url)
    {
        String server = System.getProperty(SERVER_PROPERTY);
        int hostStart = url.indexOf("://");
        if (server == null || server.isEmpty() || hostStart < 0)
        {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        String path = pathStart < 0 ? "" : url.substring(pathStart);
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + path;
    }
}
