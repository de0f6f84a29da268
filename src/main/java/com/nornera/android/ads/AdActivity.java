package com.nornera.android.ads;

import android.app.Activity;

/**
 * Shows full-screen and notification ads.
 */
public class AdActivity extends Activity
{
}
