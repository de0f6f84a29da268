/*
 * Holds the ad type, the caller's AdRequest and a timeout for one ad request, and builds the JSON
 * body for that request. toJson first gathers device info, the user agent and, for some types, the
 * screen size. It then copies targeting data from the request and from a supplied or saved user
 * profile. setExtras and setInterstitial must be called before toJson for their values to appear
 * in the output. The timeout and time unit are not used by toJson; they are only returned through
 * getters.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.models.Category;
import com.nornera.android.models.LocationResult;
import com.nornera.android.models.Size;
import com.nornera.android.models.exceptions.InvalidMappingException;
import com.nornera.android.profile.DeviceInfoProvider;
import com.nornera.android.profile.UserProfile;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdRequestParams
{

    private final AdType adType;
    private AdRequest request;
    private int timeout;
    private TimeUnit timeUnit;

    /**
     * Location data merged into the JSON by toJson when set. It is null by default, in which case
     * no location keys are written.
     */
    private LocationResult extras;

    /**
     * Sent as "inters". AdResponseParser.parseConfig skips the config object when this is true.
     */
    private boolean interstitial;

    public AdRequestParams(AdType type, @Nullable AdRequest request)
    {
        // The default timeout is 7 seconds.
        this(type, request, 7, TimeUnit.SECONDS);
    }

    public AdRequestParams(AdType type, @Nullable AdRequest request, int timeout)
    {
        this(type, request, timeout, TimeUnit.SECONDS);
    }

    public AdRequestParams(@NonNull AdType type, @Nullable AdRequest request, int timeout, TimeUnit timeUnit)
    {
        this.adType = type;
        this.timeout = timeout;
        this.timeUnit = timeUnit;
        // A null request is replaced by an empty AdRequest, so request is non-null after
        // construction.
        this.request = request != null ? request : new AdRequest();
    }

    /**
     * Returns the count in timeUnit units, not milliseconds. For example, the two-argument
     * constructor gives 7 with SECONDS.
     */
    public long getTimeout()
    {
        return this.timeout;
    }

    public JSONObject toJson(Context context) throws InvalidMappingException
    {
        try
        {
            JSONObject jsonObject = new JSONObject();

            DeviceInfoProvider.collectInfo(context, jsonObject);
            // putOpt leaves the key out when the user agent is null.
            jsonObject.putOpt("ua", UserAgentUtils.getUserAgent(context));
            // The type sent comes from getFunctionalAdType(context), not from adType's own value.
            jsonObject.put("type", adType.getFunctionalAdType(context).getValue());

            if (AdVisitTrackerPrefs.isEnabled(context))
            {
                jsonObject.put("visit_tracker", true);
            }
            // Full-screen and notification ads send the whole screen size as the unit size. Other
            // types send no unit dimensions.
            if (adType.isFullScreen() || adType.isNotification())
            {
                Size adUnitDimensions = ScreenUtils.getScreenSize(context);
                jsonObject.put("unit_width", adUnitDimensions.getWidth());
                jsonObject.put("unit_height", adUnitDimensions.getHeight());
            }

            if (extras != null)
            {
                extras.toJsonObject(jsonObject);
            }

            if (request != null)
            {
                jsonObject.putOpt("req_agent", request.getRequestAgent());
                UserProfile userProfile = request.getUserProfile();
                // A valid profile on the request wins. Otherwise the saved profile is used if it
                // is valid. If neither is valid, no profile fields are written.
                if (userProfile != null && userProfile.isValid())
                {
                    userProfile.parseToJSON(jsonObject);
                }
                else
                {
                    userProfile = UserProfile.getSavedProfile(context);
                    if (userProfile != null && userProfile.isValid())
                    {
                        userProfile.parseToJSON(jsonObject);
                    }
                }

                // Set when categories, keywords or a query are sent, because locale is only added
                // alongside such targeting. For example, a request with only keywords gets
                // keywords plus locale. A request with only testHtml gets no locale.
                boolean segmentationData = false;
                if (!CommonUtils.isEmpty(request.getCategories()))
                {
                    segmentationData = true;
                    JSONArray categories = new JSONArray();

                    for (Category category : request.getCategories())
                    {
                        categories.put(category.getId());
                    }

                    jsonObject.put("categories", categories);
                }

                if (!CommonUtils.isEmpty(request.getKeywords()))
                {
                    segmentationData = true;
                    JSONArray keywords = new JSONArray();

                    for (String keyword : request.getKeywords())
                    {
                        keywords.put(keyword);
                    }

                    jsonObject.put("keywords", keywords);
                }

                if (!CommonUtils.isEmpty(request.getQuery()))
                {
                    segmentationData = true;
                    jsonObject.put("query", request.getQuery());
                }

                // Test HTML does not count as segmentation data.
                if (!CommonUtils.isEmpty(request.getTestHtml()))
                {
                    jsonObject.put("thtml", request.getTestHtml());
                }

                if (segmentationData && request.getLocale() != null)
                {
                    LocaleUtils.putLocale(request.getLocale(), jsonObject);
                }

                jsonObject.put("tagged_child", request.getTaggedForChildren());

                // If list config is requested
                // Add: native_list_conf: true
                if (request.isNativeListConfigEnabled())
                {
                    // Written only when true, so the key is absent rather than false otherwise.
                    jsonObject.putOpt("native_list_conf", request.isNativeListConfigEnabled());
                }

                // Add creative id if it's set, and the dev flag, to json object
                if (request.getCreativeId() != null)
                {
                    // When a creative id is set, the request also carries dev=false. Without a
                    // creative id, neither key is sent.
                    jsonObject.putOpt("cp_id", request.getCreativeId());
                    jsonObject.putOpt("dev", false);
                }

                // Written on every request in this block. It is false unless setInterstitial(true)
                // was called.
                jsonObject.put("inters", interstitial);
            }
            return jsonObject;
        }
        catch (JSONException e)
        {
            // Any JSONException from the puts above is wrapped, so callers handle only
            // InvalidMappingException.
            throw new InvalidMappingException("AdRequestParam json parser has failed", e);
        }

    }

    public void setExtras(LocationResult extras)
    {
        this.extras = extras;
    }

    public void setInterstitial(boolean interstitial)
    {
        this.interstitial = interstitial;
    }

    public AdType getAdType()
    {
        return adType;
    }

    @Nullable
    public String getRequestAgent()
    {
        return this.request != null ? request.getRequestAgent() : null;
    }

    public TimeUnit getTimeUnit()
    {
        return timeUnit;
    }

    @Nullable
    public String getAdUnitId()
    {
        return this.request != null ? request.getAdUnitId() : null;
    }

    public boolean hasNativeListConfig()
    {
        // Used by AdResponseParser.parseConfig, together with a native ad type, to build a
        // NativeListConfig instead of a DefaultAdConfig.
        return this.request != null && request.isNativeListConfigEnabled();
    }

    public boolean isInterstitial()
    {
        return interstitial;
    }
}
