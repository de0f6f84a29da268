package com.igexin.base.core.log;

import android.util.Log;

/**
 * Debug log of the push layer.
 */
public final class Logger {
    private static final String TAG = "PushSocket";

    private Logger() {
    }

    /**
     * Everything is logged at debug level under the "PushSocket" tag.
     */
    public static void log(String msg) {
        Log.d(TAG, msg);
    }
}
