package com.nornera.android.location;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.core.communication.Communicator;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.private_.HttpRequest;
import com.nornera.android.private_.RetailService;
import com.nornera.android.resources.exception.NorneRaException;

/**
 * The floor maps that positioning needs, fetched on the calling (background) thread like the map
 * view's (answered from the disk cache when kept there). Each call gives a MapSvgObject of its own,
 * which the caller may recolour.
 */
public final class MapRepository
{
    private MapRepository()
    {
    }

    /**
     * @param showLoader as for RetailRequests.requestMapSvg; the SDK shows no loader
     */
    public static MapSvgObject loadMap(Context context, String retailId, String mapId, boolean showLoader)
            throws NorneRaException
    {
        // Runs the request synchronously and blocks the calling thread until it ends, so it must
        // not be called on the main thread. A failure reaches the caller as NorneRaException.
        return Communicator.executeSync(RetailService.task(
                new HttpRequest(context, ApiEndpoints.getRetailMapSvg(retailId, mapId)), RetailService.MAP_SVG_PARSER));
    }
}
