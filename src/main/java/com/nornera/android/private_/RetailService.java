package com.nornera.android.private_;

import android.content.Context;
import android.graphics.Bitmap;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.core.communication.Communicator;
import com.nornera.android.core.communication.Request;
import com.nornera.android.core.communication.RequestCallback;
import com.nornera.android.core.communication.ResponseParser;
import com.nornera.android.models.MapSvgObject;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.Store;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The retail calls behind NorneRa. Each one GETs an endpoint of the maps API, authorised by the
 * app's maps credentials, and gives the parsed answer or the error to the listener on a worker
 * thread. The showLoader flag has no effect: the SDK shows no loader.
 */
public final class RetailService
{
    static final ResponseParser<List<Retail>> RETAILS_PARSER = new ResponseParser<List<Retail>>()
    {
        @Override
        public List<Retail> parse(byte[] response) throws Exception
        {
            return Retail.parseListFromJSON(JSON_OBJECT_PARSER.parse(response));
        }
    };

    /**
     * Shared with RetailCache, so cached and fetched maps parse the same.
     */
    public static final ResponseParser<List<RetailMap>> MAPS_PARSER = new ResponseParser<List<RetailMap>>()
    {
        @Override
        public List<RetailMap> parse(byte[] response) throws Exception
        {
            return RetailMap.parseListFromJSON(JSON_OBJECT_PARSER.parse(response));
        }
    };

    static final ResponseParser<List<Store>> STORES_PARSER = new ResponseParser<List<Store>>()
    {
        @Override
        public List<Store> parse(byte[] response) throws Exception
        {
            return Store.parseListFromJSON(JSON_OBJECT_PARSER.parse(response));
        }
    };

    /**
     * Parses a new document for each call, because the map view recolours the one it is given.
     */
    public static final ResponseParser<MapSvgObject> MAP_SVG_PARSER = new ResponseParser<MapSvgObject>()
    {
        @Override
        public MapSvgObject parse(byte[] response) throws Exception
        {
            return new MapSvgObject(response);
        }
    };

    private RetailService()
    {
    }

    public static Request requestRetails(Context context, ResultListener<List<Retail>> listener)
    {
        return send(new HttpRequest(context, ApiEndpoints.getRetails()), RETAILS_PARSER, listener);
    }

    public static Request requestStores(Context context, String retailId, Locale locale,
                                        ResultListener<List<Store>> listener)
    {
        return send(storesRequest(context, retailId, locale), STORES_PARSER, listener);
    }

    /**
     * The locale goes in the Accept-Language header, so each locale's answer is cached apart.
     */
    static HttpRequest storesRequest(Context context, String retailId, Locale locale)
    {
        HttpRequest request = new HttpRequest(context, ApiEndpoints.getRetailAreas(retailId));
        // RetailCache rebuilds this same request to find the cached stores. Changing it changes
        // that cache key too.
        request.setHeader("Accept-Language", LocaleUtils.toLocaleString(locale));
        return request;
    }

    public static Request requestMaps(Context context, String retailId, ResultListener<List<RetailMap>> listener)
    {
        return send(new HttpRequest(context, ApiEndpoints.getRetailMaps(retailId)), MAPS_PARSER, listener);
    }

    public static Request requestMapImage(Context context, String retailId, String mapId, boolean showLoader,
                                          ResultListener<MapSvgObject> listener)
    {
        // showLoader is ignored here and in the image calls.
        return send(new HttpRequest(context, ApiEndpoints.getRetailMapSvg(retailId, mapId)), MAP_SVG_PARSER, listener);
    }

    public static Request requestRetailImage(Context context, String retailId, boolean showLoader,
                                             ResultListener<Bitmap> listener)
    {
        return send(new HttpRequest(context, ApiEndpoints.getRetailImage(retailId)),
                ResponseParser.BITMAP_PARSER, listener);
    }

    public static Request requestRetailImageThumbnail(Context context, String retailId, boolean showLoader,
                                                      ResultListener<Bitmap> listener)
    {
        return send(new HttpRequest(context, ApiEndpoints.getRetailThumb(retailId)),
                ResponseParser.BITMAP_PARSER, listener);
    }

    static <T> Request send(HttpRequest request, ResponseParser<T> parser, ResultListener<T> listener)
    {
        // The task and listener go to the Communicator, and the returned handle is wrapped as a
        // Request.
        return Request.get(Communicator.sendRequest(task(request, parser), listener));
    }

    /**
     * A request of the maps API: its child is the maps OAuth task, which puts the access token on
     * it and fetches a new one when there is none or the server refuses it.
     */
    public static <T> RequestTask<T> task(final HttpRequest request, final ResponseParser<T> parser)
    {
        // The auth task is made once, when the task is made, and each run of the task reuses it.
        final RequestCallback<JSONObject> authTask = Communicator.createAuthTask(request.getContext(),
                ConfigProvider.getMapsAuthentication(request.getContext()));
        return new RequestTask<T>()
        {
            @Override
            public HttpRequest createRequest() throws NorneRaException
            {
                // A missing maps registration throws here, so nothing is sent, and the error
                // should reach the listener.
                ManifestValidator.checkMapsRegistration(request.getContext());
                // Always the same HttpRequest object, so headers set earlier, such as
                // Accept-Language, are kept.
                return request;
            }

            @Override
            public RequestCallback<?> getChildTask()
            {
                return authTask;
            }

            @Override
            public T parseResponse(byte[] bytes) throws Throwable
            {
                // Parse exceptions are thrown on, for the pipeline to report as errors.
                return parser.parse(bytes);
            }
        };
    }
}
