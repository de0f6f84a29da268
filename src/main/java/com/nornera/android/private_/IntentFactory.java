package com.nornera.android.private_;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;

public final class IntentFactory
{
    /**
     * Opens a link in the app that handles it, the browser for web links.
     */
    public static Intent createOpenUrlIntent(Context context, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The calendar's "add event" screen, filled from the query of an event link (title,
     * description, location, and start and end in epoch milliseconds); an empty one for null.
     */
    public static Intent create(Uri event)
    {
        Intent intent = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
        if (event != null)
        {
            // A missing title, description or location puts a null extra.
            intent.putExtra(CalendarContract.Events.TITLE, event.getQueryParameter("title"));
            intent.putExtra(CalendarContract.Events.DESCRIPTION, event.getQueryParameter("description"));
            intent.putExtra(CalendarContract.Events.EVENT_LOCATION, event.getQueryParameter("location"));
            // Start and end are optional. A value that is not a decimal number makes
            // Long.parseLong throw NumberFormatException.
            if (event.getQueryParameter("start") != null)
            {
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Long.parseLong(event.getQueryParameter("start")));
            }
            if (event.getQueryParameter("end") != null)
            {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Long.parseLong(event.getQueryParameter("end")));
            }
        }
        return intent;
    }
}
