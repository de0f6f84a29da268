package com.nornera.android.models;

import com.nornera.android.ads.AdType;
import com.nornera.android.models.exceptions.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java representation of a Rich Media {@link Advertisement}.
 *
 */
public class RichMediaAdvertisement
        extends Advertisement
{

    private String title;
    private String adText;
    private String iconUrl;
    private String imageUrl;
    private String html;
    private String markup;
    private boolean usesJs;
    private boolean soundEnabled;
    private boolean vibrationEnabled;

    /**
     * Loads an {@link Advertisement} from the values of the specified {@link JSONObject}.
     *
     * @throws InvalidMappingException if some error on the JSON parsing occurs
     */
    public RichMediaAdvertisement(JSONObject json, AdType type)
            throws InvalidMappingException
    {
        super(json, type);
    }

    /**
     * @return The value of the object's iconUrl, an url pointing to the displayed icon
     */
    public String getIconUrl()
    {
        return this.iconUrl;
    }

    /**
     * @return The value of the object's imageUrl, an url pointing to the displayed image
     */
    public String getImageUrl()
    {
        return this.imageUrl;
    }

    /**
     * @return The value of the object's title, text title for this advert.
     */
    public String getTitle()
    {
        return this.title;
    }

    /**
     * @return The value of the object's adText, text description for this advert.
     */
    public String getAdText()
    {
        return this.adText;
    }

    /**
     * @return The value of the object's html, html to be displayed as this ad
     */
    public String getHtml()
    {
        return this.html;
    }

    /**
     * @return The value of the object's markup, markup info for this ad
     */
    public String getMarkup()
    {
        return this.markup;
    }

    @Override
    public void parseFromJSON(JSONObject json)
            throws InvalidMappingException
    {
        super.parseFromJSON(json);

        // Every field is overwritten, and absent keys reset the value to its default; sound and
        // vibration default to on.
        this.title = json.optString("title", null);
        this.adText = json.optString("ad_text", null);
        this.html = json.optString("html", null);
        this.markup = json.optString("markup", null);
        this.usesJs = json.optBoolean("uses_js", false);
        soundEnabled = json.optBoolean("sound", true);
        vibrationEnabled = json.optBoolean("vibration", true);

        // Try to find the icon_url
        this.iconUrl = json.optString("icon_url", null);
        // Try to find the iurl
        this.imageUrl = json.optString("iurl", null);

        // Preprocess the icon and image url for the rich-media (put the one that exists on the iconUrl)
        if (this.iconUrl == null)
        {
            this.iconUrl = this.imageUrl;
            this.imageUrl = null;
        }
    }

    @Override
    public JSONObject parseToJSON()
    {
        JSONObject json = super.parseToJSON();
        try
        {
            json.putOpt("title", this.title);
            json.putOpt("ad_text", this.adText);
            json.putOpt("icon_url", this.iconUrl);
            json.putOpt("iurl", this.imageUrl);
            json.putOpt("html", this.html);
            json.putOpt("markup", this.markup);
            json.putOpt("uses_js", this.usesJs);
            json.putOpt("sound", soundEnabled);
            json.putOpt("vibration", vibrationEnabled);
        }
        catch (JSONException ex)
        {

        }

        return json;
    }

    public boolean isSoundEnabled()
    {
        return soundEnabled;
    }

    public boolean isVibrationEnabled()
    {
        return vibrationEnabled;
    }
}
