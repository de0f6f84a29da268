/*
 * Stores the ad visit tracking switch as one boolean in private shared preferences. It reads as
 * off when never set.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.content.SharedPreferences;

public class AdVisitTrackerPrefs {

	public static void setEnabled(Context context, boolean enabled) {
		// apply writes to disk in the background. Later reads through these preferences already
		// see the new value.
		getPrefs(context).edit().putBoolean("enabled", enabled).apply();
	}

	public static boolean isEnabled(Context context) {
		return getPrefs(context).getBoolean("enabled", false);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("in.ubee.api.notification.AdVisitTrackerConfig", Context.MODE_PRIVATE);
	}
}
