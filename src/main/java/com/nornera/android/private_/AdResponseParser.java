package com.nornera.android.private_;

import android.support.annotation.Nullable;

import com.nornera.android.ads.AdType;
import com.nornera.android.exception.AdvertisementException;
import com.nornera.android.models.Advertisement;
import com.nornera.android.models.BannerAdvertisement;
import com.nornera.android.models.MarkupAdvertisement;
import com.nornera.android.models.RichMediaAdvertisement;
import com.nornera.android.models.exceptions.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser helper for server responses.
 */
public final class AdResponseParser
{

    /**
     * Parses ads for the specified ad type.
     *
     * @param adJson {@link JSONObject} containing the ad object.
     * @param adType create an ad parsed from the provided type.
     * @return an instance of {@link Advertisement}
     * @throws InvalidMappingException thrown if the json is not valid
     */
    @SuppressWarnings("unchecked")
    public static <T extends Advertisement> T parseAd(JSONObject adJson, AdType adType) throws InvalidMappingException
    {
        try
        {
            Advertisement ad;

            if (adType.isDisplay())
            {
                ad = new MarkupAdvertisement(adJson, adType);
                AdValidator.validateDisplayAd((MarkupAdvertisement) ad);
            }
            else if (adType.isNative())
            {
                ad = new BannerAdvertisement(adJson, adType);
                AdValidator.validateNativeAd((BannerAdvertisement) ad);
            }
            else if (adType.isNotification())
            {
                ad = new RichMediaAdvertisement(adJson, adType);
                AdValidator.validateNotificationAd((RichMediaAdvertisement) ad);
            }
            else
            {
                // Thrown directly, so the catch below does not wrap it.
                throw new InvalidMappingException("Unsupported AdType received: " + adType);
            }

            return (T) ad;
        }
        catch (AdvertisementException e)
        {
            throw new InvalidMappingException(e.getMessage(), e);
        }
    }

    /**
     * Parses and creates a config instance if the config is present.
     *
     * @param responseJson the response already converted in JSONObject.
     * @param requestParams {@link AdRequestParams} to evaluate if a native list config is requested
     * for a native ad.
     * @return an instance of {@link com.nornera.android.ads.core.AdConfig}, or null
     * @throws InvalidMappingException thrown if the json is not valid
     */
    @Nullable
    public static <T> T parseConfig(JSONObject responseJson, AdRequestParams requestParams) throws
            JSONException, InvalidMappingException
    {
        com.nornera.android.ads.core.AdConfig config = null;

        // If it's an interstitial or notification request it doesn't have a config object possible.
        if (!requestParams.isInterstitial() && !requestParams.getAdType().isNotification() && responseJson != null &&
                responseJson.has("config"))
        {
            JSONObject configJson = responseJson.getJSONObject("config");

            // A list config needs both the request flag and a native ad type; all other cases get
            // the default config.
            if (requestParams.hasNativeListConfig() && requestParams.getAdType().isNative())
            {
                config = new com.nornera.android.ads.nativeads.NativeListConfig(configJson);
            }
            else
            {
                config = new com.nornera.android.ads.core.DefaultAdConfig(configJson);
            }
        }

        return (T) config;
    }
}
