package com.nornera.android.ads;

import android.content.Context;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ad formats: display banners of fixed sizes, the smart banner that takes the size that fits
 * the screen, full-screen (interstitial), native and notification ads. The value is the ad's
 * "type" on the wire.
 */
public enum AdType
{
    BANNER("banner", 320, 50),
    MEDIUM_RECTANGLE("medium_rectangle", 300, 250),
    LEADERBOARD("leaderboard", 728, 90),
    /**
     * Width 0 marks the types with no fixed size; getBySize and isDisplay rely on it.
     */
    SMART_BANNER("smart_banner", 0, 0),
    FULL_SCREEN("full_screen", 0, 0),
    NATIVE("native", 0, 0),
    NOTIFICATION("notification", 0, 0);

    private final String value;
    private final int width;
    private final int height;

    AdType(String value, int width, int height)
    {
        this.value = value;
        this.width = width;
        this.height = height;
    }

    /**
     * Reads the "type" of an ad object; an unknown type fails the ad's parsing.
     */
    public static AdType fromJSON(JSONObject adJson) throws JSONException
    {
        // A missing "type" throws here too; the match below is exact, case included.
        String value = adJson.getString("type");
        for (AdType type : values())
        {
            if (type.value.equals(value))
            {
                return type;
            }
        }
        throw new JSONException("Unknown ad type: " + value);
    }

    /**
     * The display banner of exactly this size in dp, or null when there is none.
     */
    public static AdType getBySize(int width, int height)
    {
        for (AdType type : values())
        {
            // width > 0 keeps the sizeless types out, so 0 x 0 gives null.
            if (type.width > 0 && type.width == width && type.height == height)
            {
                return type;
            }
        }
        return null;
    }

    public void parseToJSON(JSONObject out) throws JSONException
    {
        out.put("type", value);
    }

    public boolean isDisplay()
    {
        // NATIVE and NOTIFICATION are the only types not counted as display.
        return width > 0 || this == SMART_BANNER || this == FULL_SCREEN;
    }

    public boolean isNative()
    {
        return this == NATIVE;
    }

    public boolean isNotification()
    {
        return this == NOTIFICATION;
    }

    public boolean isFullScreen()
    {
        return this == FULL_SCREEN;
    }

    /**
     * The type to request: the smart banner becomes the widest banner that fits the screen.
     */
    public AdType getFunctionalAdType(Context context)
    {
        if (this != SMART_BANNER)
        {
            return this;
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 1080 px at density 2.625 is about 411 dp, under 728, so BANNER; 1536 px at 2.0
        // is 768 dp, so LEADERBOARD.
        return metrics.widthPixels / metrics.density >= LEADERBOARD.width ? LEADERBOARD : BANNER;
    }

    public String getValue()
    {
        return value;
    }
}
