/*
 * Gives the map view's maps, SVG and navigation-graph requests. The first two delegate to
 * RetailService. The graph request goes through RetailService.send with a local parser, so it gets
 * the same maps-API authorisation and listener handling.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.ResponseParser;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.RetailMap;

import java.util.List;

/**
 * The retail requests of the indoor map view. They are RetailService's requests, so what they fetch
 * is kept in the disk cache that RetailCache reads.
 */
public final class RetailRequests
{
    /**
     * Turns the response into a JSON object and builds the graph from it. RetailCache.getGraph
     * uses this same parser on cached bytes.
     */
    static final ResponseParser<Graph<GraphNode>> GRAPH_PARSER = new ResponseParser<Graph<GraphNode>>()
    {
        @Override
        public Graph<GraphNode> parse(byte[] response) throws Exception
        {
            return Graph.parse(JSON_OBJECT_PARSER.parse(response));
        }
    };

    private RetailRequests()
    {
    }

    public static Request requestRetailMaps(Context context, String retailId, ResultListener<List<RetailMap>> listener)
    {
        return RetailService.requestMaps(context, retailId, listener);
    }

    public static Request requestMapSvg(Context context, String retailId, String mapId, boolean showLoader,
                                        ResultListener<MapSvgObject> listener)
    {
        return RetailService.requestMapImage(context, retailId, mapId, showLoader, listener);
    }

    public static Request requestGraph(Context context, String retailId, ResultListener<Graph<GraphNode>> listener)
    {
        // RetailCache.getGraph looks the cache up under this endpoint's key, so the two must
        // change together.
        return RetailService.send(new HttpRequest(context, ApiEndpoints.getNavigationGraph(retailId)),
                GRAPH_PARSER, listener);
    }
}
