/*
 * Returns the connectivity service's active network info, which the platform gives as null when
 * there is no default network.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkInfoProvider
{

    public static NetworkInfo getActiveNetworkInfo(Context context)
    {

        return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }
}
