/*
 * Holds the app's targeting and options for one ad request as plain fields with getters and
 * setters. Nothing is checked or copied here, so what a setter gets is what the getter returns.
 * AdView hands the request, together with its own type, to AdRequestParams when it loads an ad.
 */
package com.nornera.android.ads;

import com.nornera.android.models.Category;
import com.nornera.android.profile.UserProfile;

import java.util.Collection;
import java.util.Locale;

/**
 * The app's targeting and options for one ad request. Everything is optional.
 */
public class AdRequest
{
    /**
     * Each reference field stays null until its setter is called; none gets a default.
     */
    private UserProfile userProfile;
    /**
     * The collections are kept by reference, not copied, so changes the caller makes after setting
     * them show in the request.
     */
    private Collection<Category> categories;
    private Collection<String> keywords;
    private String query;
    private Locale locale;
    private String requestAgent;
    private String adUnitId;
    private String testHtml;
    private String creativeId;
    /**
     * Both flags start false until set.
     */
    private boolean taggedForChildren;
    private boolean nativeListConfigEnabled;

    public UserProfile getUserProfile()
    {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile)
    {
        this.userProfile = userProfile;
    }

    public Collection<Category> getCategories()
    {
        return categories;
    }

    /**
     * Stores the given collection itself; passing null clears it.
     */
    public void setCategories(Collection<Category> categories)
    {
        this.categories = categories;
    }

    public Collection<String> getKeywords()
    {
        return keywords;
    }

    /**
     * Like setCategories, keeps the caller's collection rather than a copy.
     */
    public void setKeywords(Collection<String> keywords)
    {
        this.keywords = keywords;
    }

    public String getQuery()
    {
        return query;
    }

    public void setQuery(String query)
    {
        this.query = query;
    }

    /**
     * The language of the categories, keywords and query.
     */
    public Locale getLocale()
    {
        return locale;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    public String getRequestAgent()
    {
        return requestAgent;
    }

    public void setRequestAgent(String requestAgent)
    {
        this.requestAgent = requestAgent;
    }

    public String getAdUnitId()
    {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public String getTestHtml()
    {
        return testHtml;
    }

    public void setTestHtml(String testHtml)
    {
        this.testHtml = testHtml;
    }

    public String getCreativeId()
    {
        return creativeId;
    }

    public void setCreativeId(String creativeId)
    {
        this.creativeId = creativeId;
    }

    public boolean getTaggedForChildren()
    {
        return taggedForChildren;
    }

    public void setTaggedForChildren(boolean taggedForChildren)
    {
        this.taggedForChildren = taggedForChildren;
    }

    public boolean isNativeListConfigEnabled()
    {
        return nativeListConfigEnabled;
    }

    public void setNativeListConfigEnabled(boolean nativeListConfigEnabled)
    {
        this.nativeListConfigEnabled = nativeListConfigEnabled;
    }
}
