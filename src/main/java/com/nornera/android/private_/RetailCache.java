package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.core.communication.ResponseParser;
import com.nornera.android.log.NorneRaLogger;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;

import java.util.List;
import java.util.Locale;

/**
 * One retail's data as last fetched: the answers to the retail requests, which the request pipeline
 * keeps in the disk cache under their URLs (the stores also under their language), parsed again for
 * each call. Each getter returns null when nothing is kept (or it no longer parses).
 */
public class RetailCache
{
    private final Context context;
    private final String retailId;

    public RetailCache(Context context, String retailId)
    {
        this.context = context;
        this.retailId = retailId;
    }

    public List<RetailMap> getRetailMaps()
    {
        // Only requests that RetailService has already fetched are found here. Nothing is fetched.
        return read(ApiEndpoints.getRetailMaps(retailId), RetailService.MAPS_PARSER);
    }

    /**
     * The stores in the default locale, in which the map view asks for them.
     */
    public List<Store> getStores()
    {
        // The key is rebuilt with storesRequest. If the default locale has changed since the
        // fetch, this finds nothing and returns null.
        return read(RetailService.storesRequest(context, retailId, Locale.getDefault()).getCacheKey(),
                RetailService.STORES_PARSER);
    }

    public Graph<GraphNode> getGraph()
    {
        return read(ApiEndpoints.getNavigationGraph(retailId), RetailRequests.GRAPH_PARSER);
    }

    public MapSvgObject getMapSvg(String mapId)
    {
        return read(ApiEndpoints.getRetailMapSvg(retailId, mapId), RetailService.MAP_SVG_PARSER);
    }

    private <T> T read(RequestConfig config, ResponseParser<T> parser)
    {
        return read(config.getCacheKey(), parser);
    }

    private <T> T read(String cacheKey, ResponseParser<T> parser)
    {
        byte[] bytes = DiskCache.getInstance(context).get(cacheKey);
        try
        {
            // A missing entry gives null without a warning. Only a parse failure is logged.
            return bytes == null ? null : parser.parse(bytes);
        }
        catch (Exception e)
        {
            NorneRaLogger.logWarningWithError("Cached retail data is invalid: " + cacheKey, e);
            return null;
        }
    }
}
