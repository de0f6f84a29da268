package com.nornera.android.private_;

/**
 * Logcat switches for the SDK's internal logging; all follow the logging option.
 */
public final class LogConfig
{
    public static boolean isLoggingEnabled()
    {
        // All three switches read the same option, so they cannot be set apart.
        return DevModeChecker.isLoggingEnabled();
    }

    public static boolean isDebugEnabled()
    {
        return DevModeChecker.isLoggingEnabled();
    }

    public static boolean isErrorLoggingEnabled()
    {
        return DevModeChecker.isLoggingEnabled();
    }
}
