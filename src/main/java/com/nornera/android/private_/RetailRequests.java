package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.Request;
import com.nornera.android.models.RetailMap;

import java.util.List;

/**
 * The retail requests of the indoor map view. They are RetailService's requests, so what they fetch
 * is kept in the disk cache that RetailCache reads.
 */
public final class RetailRequests
{
    private RetailRequests()
    {
    }

    public static Request requestRetailMaps(Context context, String retailId, ResultListener<List<RetailMap>> listener)
    {
        return RetailService.requestMaps(context, retailId, listener);
    }
}
