package com.nornera.android.models;

import com.nornera.android.ads.AdType;
import com.nornera.android.models.exceptions.InvalidMappingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Java representation of a Banner Advertisement
 *
 *
 * @hide
 */
public class BannerAdvertisement
        extends Advertisement
{

    private String title;
    private String adText;
    private String highlightText;
    private String iconUrl;
    private String imageUrl;
    private String buttonText;
    private String offerText;
    private String expirationText;
    private String socialUrl;
    private Double rating;

    public BannerAdvertisement() {

    }

    /**
     * Loads an {@link Advertisement} from the values of the specified {@link JSONObject}.
     *
     * @throws InvalidMappingException if some error on the JSON parsing occurs
     */
    public BannerAdvertisement(JSONObject json, AdType type)
            throws InvalidMappingException
    {
        super(json, type);
    }

    /**
     * @return The value of the object's title, text title for this advert.
     */
    public String getTitle()
    {
        return this.title;
    }

    /**
     * @return The value of the object's ad_text, text description for this advert.
     */
    public String getAdText()
    {
        return this.adText;
    }

    /**
     * @return The value of the object's highlight_text, text that will be display in the ad
     * highlight area.
     */
    public String getHighlightText()
    {
        return this.highlightText;
    }

    /**
     * @return The value of the object's icon_url, an url pointing to the displayed icon
     */
    public String getIconUrl() {
        return this.iconUrl;
    }

    /**
     * @return The value of the object's iurl, an url pointing to the displayed image
     */
    public String getImageUrl()
    {
        return this.imageUrl;
    }

    /**
     * @return The value of the object's button_text, text of the button displayed by the ad
     */
    public String getButtonText()
    {
        return this.buttonText;
    }

    /**
     * @return The value of the object's expiration_text, text of the expiration displayed by the ad
     */
    public String getExpirationText() {
        return this.expirationText;
    }

    /**
     * @return The value of the object's offer_text, text of the offer displayed by the ad
     */
    public String getOfferText() {
        return this.offerText;
    }

    /**
     * @return The value of the object's rating
     */
    public Double getRating() {
        return this.rating;
    }

    /**
     * Fields are set only for present, non-null keys; the rest keep their previous values.
     */
    @Override
    public void parseFromJSON(JSONObject json)
            throws InvalidMappingException
    {
        // The base class is parsed first so that its fields are filled before the banner-specific
        // ones.
        super.parseFromJSON(json);
        try
        {

            if (json.has("title") && !json.isNull("title"))
                this.title = json.getString("title");

            if (json.has("ad_text") && !json.isNull("ad_text"))
                this.adText = json.getString("ad_text");

            if (json.has("highlight_text") && !json.isNull("highlight_text"))
                this.highlightText = json.getString("highlight_text");

            if (json.has("icon_url") && !json.isNull("icon_url"))
                this.iconUrl = json.getString("icon_url");

            if (json.has("iurl") && !json.isNull("iurl"))
                this.imageUrl = json.getString("iurl");

            if (json.has("button_text") && !json.isNull("button_text"))
                this.buttonText = json.getString("button_text");

            if (json.has("offer_text") && !json.isNull("offer_text"))
                this.offerText = json.getString("offer_text");

            if (json.has("expiration_text") && !json.isNull("expiration_text"))
                this.expirationText = json.getString("expiration_text");

            if (json.has("social_url") && !json.isNull("social_url"))
                this.socialUrl = json.getString("social_url");

            if (json.has("rating") && !json.isNull("rating")) {
                this.rating = json.getDouble("rating");
            }

        }
        catch (JSONException ex)
        {
            throw new InvalidMappingException("Invalid JSONMapping for Advertisement", ex);
        }

    }

    /**
     * Null fields are left out, so parsing the result gives back the same values.
     */
    @Override
    public JSONObject parseToJSON()
    {
        JSONObject json = super.parseToJSON();
        // Put errors are ignored and the partly filled object is returned.
        try
        {
            if (this.title != null)
                json.put("title", this.title);

            if (this.adText != null)
                json.put("ad_text", this.adText);

            if (this.highlightText != null)
                json.put("highlight_text", this.highlightText);

            if (this.iconUrl != null)
                json.put("icon_url", this.iconUrl);

            if (this.imageUrl != null)
                json.put("iurl", this.imageUrl);

            if (this.buttonText != null)
                json.put("button_text", this.buttonText);

            if (this.offerText != null)
                json.put("offer_text", this.offerText);

            if (this.expirationText != null)
                json.put("expiration_text", this.expirationText);

            if (this.socialUrl != null)
                json.put("social_url", this.socialUrl);

            if (this.rating != null)
                json.put("rating", this.rating);

        }
        catch (JSONException ex)
        {

        }

        return json;
    }
}
