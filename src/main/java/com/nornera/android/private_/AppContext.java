package com.nornera.android.private_;

import android.content.Context;

/**
 * Holds the application context for code that is not handed one.
 */
public final class AppContext
{
    /**
     * Null until initialize has run.
     */
    private static volatile Context context;

    public static void initialize(Context ctx)
    {
        // Stores the application context rather than ctx, so no activity is held statically.
        context = ctx.getApplicationContext();
    }

    public static Context getContext()
    {
        return context;
    }
}
