/*
 * Applies an edit: memory updates at once, and the disk write happens in the background.
 */
package com.nornera.android.private_;

import android.content.SharedPreferences;

public final class PreferencesCompat
{
    /**
     * Writes the edit asynchronously.
     */
    public static void apply(SharedPreferences.Editor editor)
    {
        editor.apply();
    }
}
