package com.nornera.android.private_;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;

public final class UserAgentUtils
{
    /**
     * The user agent of the device's WebView, which shows the ads.
     */
    public static String getUserAgent(Context context)
    {
        // getDefaultUserAgent exists from API 17. Earlier devices fall back to the http.agent
        // property, which may differ from the WebView's.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return WebSettings.getDefaultUserAgent(context);
        }
        return System.getProperty("http.agent");
    }
}
