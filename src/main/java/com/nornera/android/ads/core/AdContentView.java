/*
 * Shows one ad inside a closeable layout and turns touches on it into ad clicks. loadFrom keeps
 * the ad, then either loads a markup ad's HTML into a WebView it creates once and reuses, or binds
 * a banner ad's texts and image URLs into whichever ilm_* child views exist. The callback hears
 * onStart, then onLoaded or, after a throw, onError with INTERNAL_ERROR, then onEnd; a throw from
 * onLoaded itself also leads to onError. performClick opens the stored ad through AdActivity when
 * AdClickPerformer allows it and calls the onAdClicked hook; destroy drops the WebView and the ad,
 * so later clicks open nothing until the next load.
 */
package com.nornera.android.ads.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornera.android.R;
import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.views.CloseableLayout;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.Advertisement;
import com.nornera.android.models.BannerAdvertisement;
import com.nornera.android.models.MarkupAdvertisement;
import com.nornera.android.private_.AdClickPerformer;
import com.nornera.android.private_.AdHtmlHelper;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.ImageViewLoader;
import com.nornera.android.private_.MraidHelper;

/**
 * Shows one ad: the markup of a display ad in a WebView under the close button, or the fields of
 * a native ad in the ilm_* views that the app put inside. A click on the ad opens it through the
 * SDK activity.
 */
public class AdContentView extends CloseableLayout
{
    private static final String logTag = LogTagUtils.getTag(AdContentView.class);

    private Advertisement ad;
    private WebView webView;

    public AdContentView(Context context)
    {
        this(context, null);
    }

    public AdContentView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setClickable(true);
    }

    public static void bindText(View root, int id, String text)
    {
        View view = root.findViewById(id);
        // A missing view or a null text is skipped, so a layout may hold any subset of the ilm_*
        // views; a view with that id that is not a TextView throws ClassCastException.
        if (view != null && text != null)
        {
            ((TextView) view).setText(text);
        }
    }

    public static void bindImage(View root, int id, String url)
    {
        View view = root.findViewById(id);
        if (view != null && url != null)
        {
            ImageViewLoader.loadImage((ImageView) view, url);
        }
    }

    /**
     * The ad counts as loaded once its markup is in the WebView or its fields are in the views.
     */
    protected void loadFrom(Advertisement ad, AdLoader.Callback callback)
    {
        // Stored before anything else, so performClick can still open the ad even when binding
        // below fails.
        this.ad = ad;
        callback.onStart();
        try
        {
            if (ad instanceof MarkupAdvertisement)
            {
                showMarkup((MarkupAdvertisement) ad);
            }
            else
            {
                // Any ad that is not markup is taken as a banner; another type throws
                // ClassCastException and ends in onError.
                BannerAdvertisement banner = (BannerAdvertisement) ad;
                bindText(this, R.id.ilm_title, banner.getTitle());
                bindText(this, R.id.ilm_description, banner.getAdText());
                bindText(this, R.id.ilm_call_to_action, banner.getButtonText());
                bindText(this, R.id.ilm_highlight, banner.getHighlightText());
                bindText(this, R.id.ilm_offer, banner.getOfferText());
                bindText(this, R.id.ilm_expiration, banner.getExpirationText());
                bindImage(this, R.id.ilm_icon, banner.getIconUrl());
                bindImage(this, R.id.ilm_image, banner.getImageUrl());
            }
            callback.onLoaded(ad);
        }
        catch (Throwable t)
        {
            ErrorReporter.reportError(logTag, t, DevModeChecker.ErrorCategory.ADS, true);
            callback.onError(AdError.INTERNAL_ERROR);
        }
        // Runs after success and failure alike.
        callback.onEnd();
    }

    /**
     * Touches on the page are clicks on the ad; its links stay in the WebView.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showMarkup(MarkupAdvertisement ad)
    {
        // Built once and reused by later loads; only the JavaScript setting and the content
        // change.
        if (webView == null)
        {
            webView = new WebView(getContext());
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setWebViewClient(new WebViewClient());
            webView.setOnTouchListener(new OnTouchListener()
            {
                @Override
                public boolean onTouch(View view, MotionEvent event)
                {
                    // Only the finger's lift counts as a click, once per gesture; returning true
                    // consumes every touch so the page itself never gets them.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP)
                    {
                        performClick();
                    }
                    return true;
                }
            });
            // Index 0 draws the page beneath the layout's other children.
            addView(webView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // Set on every load, since the reused WebView would otherwise keep the previous ad's
        // setting.
        webView.getSettings().setJavaScriptEnabled(ad.isUsesJs());
        webView.loadDataWithBaseURL(MraidHelper.getAssetBasePath(), AdHtmlHelper.wrapHtml(ad.getMarkup()),
                "text/html", "UTF-8", null);
    }

    /**
     * Runs the app's click listener, then opens the ad when it has something to open.
     */
    @Override
    public boolean performClick()
    {
        // The app's listener runs first; its result is returned only when the ad is not opened.
        boolean handled = super.performClick();
        try
        {
            if (ad != null)
            {
                ClickUrls clickUrls = ClickUrls.from(ad);
                if (AdClickPerformer.canPerformClick(getContext(), ad, clickUrls))
                {
                    AdActivity.startActivityToPerformClick(getContext(), ad, clickUrls);
                    onAdClicked();
                    return true;
                }
            }
        }
        catch (Throwable t)
        {
            // Reported, and the click falls back to the listener's result.
            ErrorReporter.reportError(logTag, t, DevModeChecker.ErrorCategory.ADS, true);
        }
        return handled;
    }

    /**
     * Called when a click has opened the ad's content.
     */
    protected void onAdClicked()
    {
    }

    protected WebView getWebView()
    {
        return webView;
    }

    public void destroy()
    {
        if (webView != null)
        {
            // Removed from the layout before being destroyed; clearing the field lets the next
            // markup load build a new WebView.
            removeView(webView);
            webView.destroy();
            webView = null;
        }
        ad = null;
    }
}
