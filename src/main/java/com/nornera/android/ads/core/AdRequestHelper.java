package com.nornera.android.ads.core;

import android.content.Context;

import com.nornera.android.core.communication.ApiEndpoints;
import com.nornera.android.core.communication.Communicator;
import com.nornera.android.core.communication.ResponseParser;
import com.nornera.android.models.Advertisement;
import com.nornera.android.models.Category;
import com.nornera.android.private_.AdRequestParams;
import com.nornera.android.private_.AdResponseParser;
import com.nornera.android.private_.ConfigProvider;
import com.nornera.android.private_.ContentTypeUtils;
import com.nornera.android.private_.HttpRequest;
import com.nornera.android.private_.LocaleUtils;
import com.nornera.android.private_.ManifestValidator;
import com.nornera.android.private_.RequestConfig;
import com.nornera.android.private_.RequestTask;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The ads server's requests: one ad, the ad categories, and the ads' tracking links.
 */
public final class AdRequestHelper
{
    /**
     * Posts the request body to ad_for with the app's ads key. The listener gets the parsed ad, or
     * null when the server has none to give (an empty answer, or one without "ad").
     */
    public static void requestAd(final Context context, final AdRequestParams params,
                                 final ResultListener<Advertisement> listener)
    {
        // A missing ads registration fails the request before any network call; the listener gets
        // that error and nothing is sent.
        try
        {
            ManifestValidator.checkAdsRegistration(context);
        }
        catch (NorneRaException e)
        {
            listener.onError(e);
            return;
        }
        // Read once on the caller's thread and sent as the app_id header.
        final String appId = ConfigProvider.getAppId(context);
        Communicator.sendRequestWithTimeoutUnit(new RequestTask<Advertisement>()
        {
            @Override
            public HttpRequest createRequest() throws Throwable
            {
                JSONObject body = params.toJson(context);
                // putOpt leaves the key out when the ad unit id is null, instead of writing a null
                // value.
                body.putOpt("ad_unit_id", params.getAdUnitId());
                HttpRequest request = new HttpRequest(context, ApiEndpoints.getAdFor());
                request.setHeader("app_id", appId);
                request.setContentType(ContentTypeUtils.jsonContentType());
                request.setBody(body.toString());
                return request;
            }

            @Override
            public Advertisement parseResponse(byte[] bytes) throws Throwable
            {
                // An empty or absent body is treated as no fill, not as a parse error.
                if (bytes == null || bytes.length == 0)
                {
                    return null;
                }
                JSONObject json = ResponseParser.JSON_OBJECT_PARSER.parse(bytes);
                // Without an "ad" object the answer is also no fill; the ad is parsed for the
                // requested ad type.
                return json.has("ad") ? AdResponseParser.parseAd(json.getJSONObject("ad"),
                        params.getAdType()) : null;
            }
        }, listener, params.getTimeout(), params.getTimeUnit());
    }

    /**
     * The categories in the given language, sorted by name with "other" last.
     */
    public static void requestCategories(final Context context, Locale locale,
                                         ResultListener<List<Category>> listener)
    {
        // The locale goes into the query string, so each language makes its own request.
        final RequestConfig config = RequestConfig.of(ApiEndpoints.getCategories().getEndpoint()
                + "?locale=" + LocaleUtils.toLocaleString(locale));
        Communicator.sendRequest(new RequestTask<List<Category>>()
        {
            @Override
            public HttpRequest createRequest()
            {
                return new HttpRequest(context, config);
            }

            @Override
            public List<Category> parseResponse(byte[] bytes) throws Throwable
            {
                List<Category> categories = Category.parseListFromJSONArray(ResponseParser.JSON_ARRAY_PARSER.parse(bytes));
                // Sorted in place, so the parsed list must be mutable.
                Collections.sort(categories, Category.getComparator());
                return categories;
            }
        }, listener);
    }

    /**
     * Calls a tracking link of an ad (impression or click count); the answer is not read.
     */
    public static void sendRequest(final Context context, String url, ResultListener<Void> listener)
    {
        final RequestConfig config = new RequestConfig(0, url);
        Communicator.sendRequest(new RequestTask<Void>()
        {
            @Override
            public HttpRequest createRequest()
            {
                return new HttpRequest(context, config);
            }

            @Override
            public Void parseResponse(byte[] bytes)
            {
                // The body is ignored; the listener only learns success or failure.
                return null;
            }
        }, listener);
    }

    /**
     * Calls the back-to-app link of an ad with the time spent away, in milliseconds.
     */
    public static void sendRequestWithDuration(Context context, String url, long durationMs,
                                               ResultListener<Void> listener)
    {
        // Appends with "&" when the link already has a query, else starts one with "?": "a?b=1"
        // and 1500 give "a?b=1&duration=1500".
        sendRequest(context, url + (url.contains("?") ? "&" : "?") + "duration=" + durationMs, listener);
    }
}
