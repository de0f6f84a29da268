/*
 * Reports support only on Ice Cream Sandwich or later, when the intent built by
 * IntentFactory.create(null) can be resolved.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.os.Build;

import com.nornera.android.profile.DeepLinkResolver;

public final class DeviceSupport
{
  public static boolean isSupported(Context context)
  {
    // Requires API level 14 or newer
    return !(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) && DeepLinkResolver.canHandleIntent(context, IntentFactory.create(null));
  }
}
