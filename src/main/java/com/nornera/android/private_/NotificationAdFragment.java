/*
 * Builds the fragment from an ad passed in its arguments bundle and, on view creation, inflates a
 * layout and binds the ad's title, text, icon URL and image URL into it.
 */
package com.nornera.android.private_;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornera.android.R;
import com.nornera.android.ads.core.AdContentView;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.RichMediaAdvertisement;

/**
 * Shows a notification ad that has no markup: its icon, title, text and image.
 */
public class NotificationAdFragment extends BaseAdFragment
{
    private static final String logTag = LogTagUtils.getTag(NotificationAdFragment.class);

    public static NotificationAdFragment newInstance(RichMediaAdvertisement ad)
    {
        Bundle bundle = new Bundle();
        // Kept in the arguments so the ad is still there when the framework recreates the
        // fragment.
        bundle.putSerializable("ad", ad);
        NotificationAdFragment fragment = new NotificationAdFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            RichMediaAdvertisement ad = (RichMediaAdvertisement) getArguments().getSerializable("ad");
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container.
            View view = inflater.inflate(R.layout.ilm_notification_ad, container, false);
            AdContentView.bindText(view, R.id.ilm_title, ad.getTitle());
            AdContentView.bindText(view, R.id.ilm_description, ad.getAdText());
            AdContentView.bindImage(view, R.id.ilm_icon, ad.getIconUrl());
            AdContentView.bindImage(view, R.id.ilm_image, ad.getImageUrl());
            return view;
        }
        catch (Throwable throwable)
        {
            // Any failure, including a missing or wrong-type ad, is logged and the fragment gets
            // no view.
            logError(logTag, throwable);
        }
        return null;
    }
}
