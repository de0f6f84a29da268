package com.nornera.android.private_;

import android.content.pm.ActivityInfo;
import android.support.annotation.Nullable;

/**
 * The screen orientation of the device. None can be used.
 */
public enum ScreenOrientation
{

    /**
     * Portrait mode.
     */
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    /**
     * Landscape mode.
     */
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    /**
     * No mode (no modification should be made to activity orientation).
     */
    NONE(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    /**
     * Reverse of getValue for the three known ActivityInfo constants; any other int gives null.
     */
    public static ScreenOrientation fromValue(int value)
    {
        switch (value)
        {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return LANDSCAPE;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return PORTRAIT;
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                return NONE;
            default:
                return null;
        }
    }

    @Nullable
    public static ScreenOrientation fromName(String name)
    {
        switch (name)
        {

            case "landscape":
                return LANDSCAPE;

            case "portrait":
                return PORTRAIT;

            case "none":
                return NONE;

            default:
                return null;
        }
    }

    private final int value;

    /**
     * Instantiates a new Orientation.
     *
     * @param value the int value
     */
    private ScreenOrientation(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
