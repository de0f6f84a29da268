package com.nornera.android.private_;

/**
 * The actions of the SDK's own links.
 */
public enum UrlAction
{
    /**
     * What UrlSchemeHandler.getAction returns for createCalendarEvent links.
     */
    CREATE_CALENDAR_EVENT
}
