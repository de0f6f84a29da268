/*
 * Counts openDatabase calls against closeDatabase calls, so the shared SQLiteDatabase closes only
 * when the last holder releases it. Both methods are synchronized on the helper, which keeps the
 * count consistent across threads.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper whose database stays open while any caller holds it; failures go to the
 * exception handler.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper
{
    private final Thread.UncaughtExceptionHandler exceptionHandler;
    private int openCount;

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                          Thread.UncaughtExceptionHandler exceptionHandler)
    {
        super(context, name, factory, version);
        this.exceptionHandler = exceptionHandler;
    }

    /**
     * Returns null when the database cannot be opened.
     */
    public synchronized SQLiteDatabase openDatabase()
    {
        try
        {
            SQLiteDatabase database = getWritableDatabase();
            // The count rises only after a successful open, so a caller that received null must
            // not call closeDatabase.
            openCount++;
            return database;
        }
        catch (Throwable e)
        {
            reportError(e);
            return null;
        }
    }

    public synchronized void closeDatabase()
    {
        // A close while the count is 0 is ignored rather than driving it negative; two opens
        // followed by three closes close the database once.
        if (openCount > 0 && --openCount == 0)
        {
            close();
        }
    }

    public void reportError(Throwable e)
    {
        exceptionHandler.uncaughtException(Thread.currentThread(), e);
    }
}
