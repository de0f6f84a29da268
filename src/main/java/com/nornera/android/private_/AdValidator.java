/*
 * Static integration and payload checks that throw when something required is missing or of the
 * wrong type. Native layouts are checked by looking up fixed resource ids. The three ad validators
 * share validateAd, then check the ad type, then check their type-specific fields. Each public
 * validator except validateAd catches NullPointerException and IllegalArgumentException raised
 * inside it and rethrows them as an AdvertisementException, or an AdvertisementRequestException
 * for validateAdView.
 */
package com.nornera.android.private_;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornera.android.R;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.AdView;
import com.nornera.android.exception.AdvertisementException;
import com.nornera.android.exception.AdvertisementRequestException;
import com.nornera.android.models.Advertisement;
import com.nornera.android.models.BannerAdvertisement;
import com.nornera.android.models.MarkupAdvertisement;
import com.nornera.android.models.RichMediaAdvertisement;

/**
 * Check if the integration made by the client, or other situation, is valid so the SDK can works properly.
 */
public final class AdValidator extends CommonUtils
{

    /**
     * Title, and at least one of image or icon, are required. The other ids are optional, but each
     * one that is present must have the right widget type. A null view fails at the first
     * findViewById with a NullPointerException, which is then wrapped.
     */
    public static void validateNativeView(View view) throws AdvertisementException
    {
        try
        {

            if (view.findViewById(R.id.ilm_title) == null)
            {
                throw new IllegalArgumentException("'Title' is required");
            }

            if (view.findViewById(R.id.ilm_image) == null && view.findViewById(R.id.ilm_icon) == null)
            {
                throw new IllegalArgumentException("'Image' or 'Icon' is required");
            }


            // Call to action is optional here; the checks below reject a present view of the wrong
            // class but accept an absent one.
            checkTextView(view.findViewById(R.id.ilm_call_to_action),"'Call to Action' must extend from TextView");
            checkTextView(view.findViewById(R.id.ilm_title),"'Title' must be a TextView");
            checkTextView(view.findViewById(R.id.ilm_description),"'Description' must be a TextView");
            checkTextView(view.findViewById(R.id.ilm_highlight),"'Highlight' must be a TextView");
            checkTextView(view.findViewById(R.id.ilm_offer),"'Offer' must be a TextView");
            checkTextView(view.findViewById(R.id.ilm_expiration),"'Expiration' must be a TextView");
            checkImageView(view.findViewById(R.id.ilm_image),"'Image' must be a ImageView");
            checkImageView(view.findViewById(R.id.ilm_icon),"'Icon' must be a ImageView");

        } catch (NullPointerException | IllegalArgumentException e)
        {
            throw new AdvertisementException("Invalid Native AdView: " + e.toString(), e);
        }
    }

    /**
     * Accepts null so that optional slots may be left out of the layout; only a view of another
     * class fails.
     */
    private static void checkTextView(View view,String error)
    {
        if(view != null)
        {
            if(!( view instanceof TextView))
            {
                throw new IllegalArgumentException("Invalid text view type." + error + " must be a subclass of " + TextView.class.getCanonicalName());
            }
        };

    }

    private static void checkImageView(View view,String error)
    {
        if(view != null)
        {
            if(!( view instanceof ImageView))
            {
                throw new IllegalArgumentException("Invalid image view type." + error + " must be a subclass of " + ImageView.class.getCanonicalName());
            }
        };

    }


    /**
     * Native ad views also get the full layout check. Display views pass with no further checks,
     * and any other type is rejected as invalid.
     */
    public static void validateAdView(AdView view) throws AdvertisementException
    {
        try
        {

            checkNotNull(view,"Advertisement View");
            checkNotNull(view.getType(),"AdType");

            if(view.getType().isNative())
            {
                validateNativeView(view);
            }
            else
             if(!view.getType().isDisplay())
             {
                 throw new IllegalArgumentException("Invalid advertisement type received");
            }

        } catch (NullPointerException | IllegalArgumentException e)
        {
            throw new AdvertisementRequestException("Advertisement request has failed: "+e.toString(),e);
        }
    }



    /**
     * Unlike the other validators this one does not wrap its failures, so whatever the inherited
     * checks throw reaches the caller as is. The three ad validators call it inside their try
     * blocks. The null check on ad comes first so that the getters below never run on null.
     */
    public static void validateAd(Advertisement ad)
    {
        checkNotNull(ad,"Ad");
        checkNotEmpty(ad.getId(),"Ad id");
        checkNotEmpty(ad.getViewUrl(),"Ad visualization url");
        checkNotNull(ad.getViewUrl(),"Ad visualization url");
        checkNotEmpty(ad.getClickCountUrl(),"Ad register click url");
        checkNotNull(ad.getClickCountUrl(),"Ad register click url");
        checkNotEmpty(ad.getBaseUrl(),"Ad back to application url");
        checkNotNull(ad.getBaseUrl(),"Ad back to application url");
        checkNotNull(ad.getAdType(),"Ad type");
    }

    /**
     * The ad must pass the common checks, be of display type and carry non-empty markup.
     */
    public static void validateDisplayAd(MarkupAdvertisement ad) throws AdvertisementException
    {
        try
        {

            validateAd(ad);

            checkDisplayType(ad.getAdType());

            checkNotEmpty(ad.getMarkup(),"DisplayAd html url");
            checkNotEmpty(ad.getMarkup(),"DisplayAd html");

        } catch (NullPointerException | IllegalArgumentException e)
        {
            throw new AdvertisementException("Invalid native ad validation: "+e.toString(),e);
        }
    }

    public static void validateNativeAd(BannerAdvertisement ad) throws AdvertisementException
    {
        try
        {

            validateAd(ad);

            checkNativeType(ad.getAdType());

            checkNotEmpty(ad.getTitle(),"Native ad title");

            // Fails only when both URLs are empty; either an icon or an image is enough.
            if(isEmpty(ad.getIconUrl()) && isEmpty(ad.getImageUrl()))
            {
                throw new IllegalArgumentException("Native ad image or icon.");
            }

        } catch (NullPointerException | IllegalArgumentException e)
        {
            throw new AdvertisementException("Invalid native ad validation: "+e.toString(),e);
        }
    }

    /**
     * Notification ads need only the common fields, the notification type and a non-empty title.
     */
    public static void validateNotificationAd(RichMediaAdvertisement ad) throws AdvertisementException
    {
        try
        {

            validateAd(ad);

            checkNotificationType(ad.getAdType());

            checkNotEmpty(ad.getTitle(),"Ad title");

        } catch (NullPointerException | IllegalArgumentException e)
        {
            throw new AdvertisementException("Invalid native ad validation: "+e.toString(),e);
        }
    }

    /**
     * A null adType gives a NullPointerException here, which the calling validator's catch wraps
     * like other failures.
     */
    private static void checkDisplayType(AdType adType)
    {
        if(!adType.isDisplay())
        {
            throw new IllegalArgumentException("Display ad type invalid/missing on validation case) "+adType.getValue());
        }

    }

    private static void checkNativeType(AdType adType)
    {
        if(!adType.isNative())
        {
            throw new IllegalArgumentException("Native ad type invalid/missing on validation case) "+adType.getValue());
        }

    }

    private static void checkNotificationType(AdType adType)
    {
        if(!adType.isNotification())
        {
            throw new IllegalArgumentException("Notification ad type invalid/missing on validation case) "+adType.getValue());
        }
    }


}
