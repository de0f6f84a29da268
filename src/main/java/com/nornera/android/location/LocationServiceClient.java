/*
 * Wraps the server calls for positioning: cached reverse geocoding, resolving a scan report to a
 * LocationResult, fetching a retail's map calibration and map list, and uploading crowdsourced
 * fingerprints. Every server call runs synchronously through Communicator.executeSync, so it
 * blocks the calling thread until it gets an answer or an exception. The plain request-and-parse
 * calls share the private fetch helper, built on RetailService.task. resolveLocation builds its
 * own RequestTask so it can attach a custom error handler and a protobuf body.
 */
package com.nornera.android.location;

import android.content.Context;
import android.location.Address;
import android.support.annotation.Nullable;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.core.communication.Communicator;
import com.nornera.android.core.communication.RequestCallback;
import com.nornera.android.core.communication.ResponseParser;
import com.nornera.android.models.LocationData;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.RetailMap;
import com.nornera.android.models.SerializableAddress;
import com.nornera.android.private_.AddressCache;
import com.nornera.android.private_.AddressGeocoder;
import com.nornera.android.private_.ConfigProvider;
import com.nornera.android.private_.FingerprintProtos;
import com.nornera.android.private_.HttpRequest;
import com.nornera.android.private_.JsonParser;
import com.nornera.android.private_.RequestConfig;
import com.nornera.android.private_.RequestTask;
import com.nornera.android.private_.RetailService;
import com.nornera.android.resources.exception.ErrorDispatcher;
import com.nornera.android.resources.exception.ErrorHandler;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;

import org.json.JSONObject;

import java.util.List;

/**
 * The location server and the geocoder, called synchronously on the location worker thread.
 */
public final class LocationServiceClient
{
    /**
     * Shared by every reverseGeocode call for the life of the process.
     */
    private static final AddressCache addressCache = new AddressCache();

    /**
     * Static methods only; the class is never instantiated.
     */
    private LocationServiceClient()
    {
    }

    @Nullable
    public static SerializableAddress reverseGeocode(Context context, double lat, double lng)
    {
        // A cached address near the point saves a geocoder call. When the geocoder finds nothing,
        // null is returned and nothing is cached, so the next call for that point asks the
        // geocoder again.
        SerializableAddress address = addressCache.getAddressNear(lat, lng);
        if (address == null)
        {
            Address found = AddressGeocoder.reverseGeocode(context, lat, lng);
            if (found != null)
            {
                address = new SerializableAddress(found);
                // Cached under the requested coordinates, not the address's own.
                addressCache.cacheAddress(address, lat, lng);
            }
        }
        return address;
    }

    /**
     * Posts the report as a protobuf Location, with the maps access token, and reads the
     * LocationResult JSON the server answers. A place the server does not know is a
     * NotFoundException.
     */
    public static LocationResult resolveLocation(final Context context, LocationData data) throws NorneRaException
    {
        // Serialized once here, so createRequest only sets these prepared bytes on each request it
        // builds.
        final byte[] body = data.toProto().toByteArray();
        final RequestCallback<JSONObject> authentication =
                Communicator.createAuthTask(context, ConfigProvider.getMapsAuthentication(context));
        ErrorDispatcher errors = new ErrorDispatcher();
        errors.addHandler(new ErrorHandler()
        {
            @Override
            public boolean shouldHandler(String contextCode)
            {
                // Matches only codes in the "location" context. In handle, only
                // "location.not_found" becomes a NotFoundException; any other location code
                // returns without throwing.
                return "location".equals(contextCode);
            }

            @Override
            public void handle(String fullCode) throws NorneRaException
            {
                if ("location.not_found".equals(fullCode))
                {
                    throw new NotFoundException(fullCode, null);
                }
            }
        });
        // Errors from this request go through the dispatcher built above.
        return Communicator.executeSync(new RequestTask<LocationResult>(errors)
        {
            @Override
            public RequestCallback<?> getChildTask()
            {
                // The authentication task built from the maps credentials is the child of this
                // request.
                return authentication;
            }

            @Override
            public HttpRequest createRequest()
            {
                HttpRequest request = new HttpRequest(context, ApiEndpoints.getLocate());
                request.setContentType("application/x-protobuf");
                request.setBody(body);
                return request;
            }

            @Override
            public LocationResult parseResponse(byte[] bytes) throws Throwable
            {
                return new LocationResult(JsonParser.parseObject(bytes));
            }
        });
    }

    /**
     * The map calibration of a retail (map_scale, rotation in degrees, cs_level, lat, lng), from
     * the navigation data with the retail's id as a query parameter.
     */
    public static JSONObject fetchMapConfig(Context context, String retailId) throws NorneRaException
    {
        // The query is appended to the navigation data cache key, so retail "42" gives that key
        // followed by "?retail_id=42".
        RequestConfig config = RequestConfig.of(ApiEndpoints.getNavigationData().getCacheKey() + "?retail_id=" + retailId);
        return fetch(new HttpRequest(context, config), ResponseParser.JSON_OBJECT_PARSER);
    }

    public static List<RetailMap> fetchRetailMaps(Context context, String retailId) throws NorneRaException
    {
        return fetch(new HttpRequest(context, ApiEndpoints.getRetailMaps(retailId)), RetailService.MAPS_PARSER);
    }

    /**
     * Posts a crowdsourced fingerprint, with the maps access token.
     */
    public static void sendFingerprint(Context context, FingerprintProtos.Fingerprint fingerprint) throws NorneRaException
    {
        HttpRequest request = new HttpRequest(context, ApiEndpoints.getCrowdFingerprints());
        request.setContentType("application/x-protobuf");
        request.setBody(fingerprint.toByteArray());
        // The reply is parsed as a JSON object but not returned; only a thrown NorneRaException
        // tells the caller the upload failed.
        fetch(request, ResponseParser.JSON_OBJECT_PARSER);
    }

    /**
     * Runs a request with the maps access token on this thread.
     */
    private static <T> T fetch(HttpRequest request, ResponseParser<T> parser) throws NorneRaException
    {
        return Communicator.executeSync(RetailService.task(request, parser));
    }
}
