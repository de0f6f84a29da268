package com.nornera.android.ads.notification;

import com.nornera.android.ads.AdRequest;
import com.nornera.android.models.Category;
import com.nornera.android.models.util.PersistentModel;

import java.util.List;

/**
 * The app's targeting for its notification ads: the categories of the ads it wants. It is kept on
 * the device, as the ads are requested later from the location service.
 */
public class NotificationAdRequest extends PersistentModel
{
    /**
     * The key names the field in the stored form, so renaming it loses saved categories.
     */
    @JsonField(key = "categories")
    private List<Category> categories;

    public NotificationAdRequest()
    {
        // Version 0 of the stored form; the upgrade and downgrade hooks below do nothing.
        super(0);
    }

    public void setCategories(List<Category> categories)
    {
        this.categories = categories;
    }

    /**
     * Only the categories carry over; if none were set, the request gets null categories.
     */
    AdRequest toAdRequest()
    {
        AdRequest request = new AdRequest();
        request.setCategories(categories);
        return request;
    }

    @Override
    public String getUniqueName()
    {
        // The stored copy is kept under this name; changing it loses saved targeting.
        return "NotificationAdRequest";
    }

    @Override
    protected void onUpgrade(int storedVersion, String json)
    {
    }

    @Override
    protected void onDowngrade(int storedVersion, String json)
    {
    }
}
