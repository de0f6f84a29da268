package com.nornera.android.private_;

import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.nornera.android.log.LogTagUtils;

import java.util.Collection;

/**
 * Static checks and string helpers shared by the SDK. Not final: ManifestValidator extends it, so
 * these are also reachable as ManifestValidator statics.
 */
public class CommonUtils
{
    private static final String logTag = LogTagUtils.getTag(CommonUtils.class);

    /**
     * Protected so the class can be extended; it has only static members.
     */
    protected CommonUtils()
    {
    }

    public static void checkNotNull(Object value, String what)
    {
        if (value == null)
        {
            throw new NullPointerException(what + " must not be null");
        }
    }

    public static void checkNotEmpty(String value, String what)
    {
        if (isEmpty(value))
        {
            throw new IllegalArgumentException(what + " must not be empty");
        }
    }

    /**
     * Throws with the given message when not called on the main thread.
     */
    public static void checkState(String message)
    {
        // Compares loopers, so a background thread with its own looper still fails.
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException(message + ": must be called on the main thread");
        }
    }

    public static boolean isEmpty(String value)
    {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(Collection<?> values)
    {
        return values == null || values.isEmpty();
    }

    public static boolean isBlank(String value)
    {
        // Whitespace-only counts as blank, e.g. " \t".
        return value == null || value.trim().length() == 0;
    }

    /**
     * True only when every value is non-empty.
     */
    public static boolean hasAllValues(String... values)
    {
        // With no arguments, the loop never runs and the result is true.
        for (String value : values)
        {
            if (isEmpty(value))
            {
                return false;
            }
        }
        return true;
    }

    public static boolean hasMarkup(String markup)
    {
        return !isBlank(markup);
    }

    /**
     * Before Marshmallow, Wi-Fi scan results need no runtime location permission.
     */
    public static boolean isLocationPermissionExempt()
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    public static void trace(String message)
    {
        // Gated by the debug switch, not the logging one.
        if (LogConfig.isDebugEnabled())
        {
            Log.v(logTag, message);
        }
    }
}
