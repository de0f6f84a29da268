package com.nornera.android.private_;

import android.os.SystemClock;

public final class TimeUtils
{
    /**
     * True when more than the interval has passed since the given elapsedRealtime timestamp.
     */
    public static boolean hasElapsed(long since, long intervalMillis)
    {
        // elapsedRealtime includes deep sleep and does not move when the wall clock is set.
        // Exactly the interval is not yet elapsed.
        return SystemClock.elapsedRealtime() - since > intervalMillis;
    }
}
