/*
 * Thin wrappers that choose the logcat level: info, warning, warning with a formatted error, or
 * error. logToFile goes through LogTagUtils.logWithFile, so the message also reaches FileLogger.
 */
package com.nornera.android.log;

import android.content.Context;
import android.util.Log;

import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.resources.exception.NorneRaException;

/**
 * Public logcat helpers under the fixed tag "NorneRa". Every call is dropped unless
 * DevModeChecker reports that logging is enabled.
 */
public final class NorneRaLogger {

    private static final String logTag = "NorneRa";

    public static void logToFile(Context context, String msg) {

        if (DevModeChecker.isLoggingEnabled()) {
            LogTagUtils.logWithFile(context, logTag, msg);
        }
    }

    public static void logInfo(String msg) {

        if (DevModeChecker.isLoggingEnabled()) {
            Log.i(logTag, msg);
        }
    }

    public static void logWarningWithError(String msg, Throwable error) {

        if (DevModeChecker.isLoggingEnabled()) {
            // Joins the message and the formatted error with ". "; for example, "Load failed" and
            // an error formatted as "timeout" give "Load failed. timeout".
            Log.w(logTag, msg + ". " + NorneRaException.getFormattedMessage(error));
        }
    }

    public static void logWarning(String msg) {

        if (DevModeChecker.isLoggingEnabled()) {
            Log.w(logTag, msg);
        }
    }

    public static void logError(String msg) {

        if (DevModeChecker.isLoggingEnabled()) {
            Log.e(logTag, msg);
        }
    }

}
