package com.nornera.android.log;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Appends messages, one dated line each, to a log file in the app's files directory.
 */
final class FileLogger {

    private static final String logTag = LogTagUtils.getTag(FileLogger.class);

    private FileLogger() {
    }

    /**
     * Synchronized, so lines written from several threads do not interleave in the file.
     */
    static synchronized void log(Context context, String msg) {

        // Opened in append mode and closed after each line; a failed write is only logged to
        // logcat.
        try (FileWriter writer = new FileWriter(new File(context.getFilesDir(), "nornera.log"), true)) {
            writer.write(new Date() + " " + msg + "\n");
        } catch (IOException e) {
            Log.w(logTag, "Writing the log file has failed", e);
        }
    }
}
