/*
 * Recognises links with the nornera scheme and the createCalendarEvent host, and starts the Intent
 * that IntentFactory builds from such a link. canHandle adds a device support test to that check,
 * so callers test it before calling handle.
 */
package com.nornera.android.private_;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * The SDK's own links, such as nornera://createCalendarEvent?title=...&start=...&end=...
 */
public final class UrlSchemeHandler
{
    public static UrlAction getAction(String url)
    {
        Uri uri = Uri.parse(url);
        if ("nornera".equals(uri.getScheme()) && "createCalendarEvent".equals(uri.getHost()))
        {
            return UrlAction.CREATE_CALENDAR_EVENT;
        }
        // Any other scheme or host gives null, which canHandle treats as not handled.
        return null;
    }

    /**
     * True for an SDK link whose action the device supports.
     */
    public static boolean canHandle(Context context, String url)
    {
        return url != null && getAction(url) == UrlAction.CREATE_CALENDAR_EVENT && DeviceSupport.isSupported(context);
    }

    public static void handle(Context context, String url)
    {
        Intent intent = IntentFactory.create(Uri.parse(url));
        if (!(context instanceof Activity))
        {
            // Starting an activity from a context that is not an Activity requires a new task,
            // otherwise Android refuses the launch.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
