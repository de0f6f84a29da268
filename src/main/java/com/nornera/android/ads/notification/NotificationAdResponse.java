/*
 * Gives the app a read-only view of one stored notification ad; each getter reads straight through
 * to the wrapped RichMediaAdvertisement, and NotificationAdManager builds one when getNotification
 * finds the id.
 */
package com.nornera.android.ads.notification;

import com.nornera.android.models.RichMediaAdvertisement;

/**
 * One received notification ad, as the app sees it.
 */
public class NotificationAdResponse
{
    private final RichMediaAdvertisement ad;

    NotificationAdResponse(RichMediaAdvertisement ad)
    {
        this.ad = ad;
    }

    public String getId()
    {
        return ad.getId();
    }

    public String getTitle()
    {
        return ad.getTitle();
    }

    public String getText()
    {
        return ad.getAdText();
    }

    public String getIconUrl()
    {
        return ad.getIconUrl();
    }

    public String getImageUrl()
    {
        return ad.getImageUrl();
    }
}
