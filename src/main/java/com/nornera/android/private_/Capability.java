package com.nornera.android.private_;

/**
 * What the device lets an ad do.
 */
public enum Capability
{
    CALENDAR, INLINE_VIDEO, STORE_PICTURE, TEL, SMS
}
