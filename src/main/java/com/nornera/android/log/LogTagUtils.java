/*
 * Builds log tags prefixed with "NorneRa:" and writes logcat messages, in one case also to a file.
 */
package com.nornera.android.log;

import android.content.Context;
import android.util.Log;

/**
 * Every tag is prefixed with "NorneRa:", for example "NorneRa:LogUploader".
 */
public final class LogTagUtils {

    public static String getTag(Class<?> zlass) {

        return "NorneRa:" + zlass.getSimpleName();
    }

    public static String getTag(String tag) {

        return "NorneRa:" + tag;
    }

    /**
     * Writes at info level to logcat and also passes the message to FileLogger.log.
     */
    public static void logWithFile(Context context, String logTag, String msg) {

        Log.i(logTag, msg);
        FileLogger.log(context, msg);
    }

    public static void logCriticalError(String tag, Throwable t) {
        Log.e(tag, "NorneRa critical error", t);
    }

}
