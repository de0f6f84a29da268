package com.nornera.android.ads.core;

import com.nornera.android.models.Advertisement;

import java.io.Serializable;

/**
 * The links behind one ad click: the deep link into an app (the ad's first "dlurls" entry), tried
 * first, and the ad's page (its first "curls" entry).
 */
public class ClickUrls implements Serializable
{
    private final String deepLinkUrl;
    private final String adUrl;

    public ClickUrls(String deepLinkUrl, String adUrl)
    {
        this.deepLinkUrl = deepLinkUrl;
        this.adUrl = adUrl;
    }

    /**
     * Either link may be null; equals and hashCode treat two null links as equal.
     */
    public static ClickUrls from(Advertisement ad)
    {
        return new ClickUrls(ad.getDefaultDownloadUrl(), ad.getDefaultClickUrl());
    }

    public String getDeepLinkUrl()
    {
        return deepLinkUrl;
    }

    public String getAdUrl()
    {
        return adUrl;
    }

    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof ClickUrls))
        {
            return false;
        }
        ClickUrls that = (ClickUrls) o;
        return (deepLinkUrl == null ? that.deepLinkUrl == null : deepLinkUrl.equals(that.deepLinkUrl))
                && (adUrl == null ? that.adUrl == null : adUrl.equals(that.adUrl));
    }

    @Override
    public int hashCode()
    {
        // Consistent with equals: 31 times the deep link's hash plus the page's, with 0 for a null
        // link.
        return 31 * (deepLinkUrl == null ? 0 : deepLinkUrl.hashCode()) + (adUrl == null ? 0 : adUrl.hashCode());
    }

    @Override
    public String toString()
    {
        return "{deepLink: " + deepLinkUrl + ", adUrl: " + adUrl + "}";
    }
}
