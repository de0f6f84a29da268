/*
 * Decides what an ad click opens and, when asked, opens it. One decision routine runs in two
 * modes. The dry check, used by canPerformClick on a throwaway instance, opens nothing. The real
 * action, used by performClick, starts an activity or hands the URL to a scheme handler, then
 * records the opened address in lastOpenUrl. A resolvable deep link wins. Otherwise notification
 * ads open in AdActivity, and other ads open their ad URL through a handler, or in the mini
 * browser when it is http or https. saveState and restoreState carry the ad, its URLs and
 * lastOpenUrl across recreation.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.core.ClickUrls;
import com.nornera.android.log.NorneRaLogger;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.Advertisement;
import com.nornera.android.models.RichMediaAdvertisement;
import com.nornera.android.profile.DeepLinkResolver;

/**
 * Performs the click action when the ad has been clicked.
 * See {@link #handleClick(Context, boolean)}.
 */
public class AdClickPerformer {

    private final static String logTag = LogTagUtils.getTag(AdClickPerformer.class);
    /**
     * Shared factory returned by getFactory, so callers outside the class can obtain instances
     * without the protected constructor.
     */
    private static Factory factory = new Factory();

    /**
     * Expected non-null: handleClick dereferences it on every call. For notification ads it is
     * cast to RichMediaAdvertisement, so such ads must be instances of that class or the cast
     * throws ClassCastException.
     */
    @NonNull
    private Advertisement advertisement;

    @NonNull
    private ClickUrls clickUrls;

    /**
     * Address opened by the last performed click, or a notification marker for notification ads.
     * It stays null after a dry check or when no action ran.
     */
    private String lastOpenUrl;

    protected AdClickPerformer(@NonNull Advertisement advertisement,
                               @NonNull ClickUrls clickUrls) {
        this.advertisement = advertisement;
        this.clickUrls = clickUrls;
    }

    /**
     * Runs the click decision with perform false, so nothing is opened and the result only tells
     * whether some action would be available.
     */
    public static boolean canPerformClick(Context context, Advertisement advertisement,
                                          ClickUrls clickUrls) {
        return new AdClickPerformer(advertisement, clickUrls).handleClick(context, false);
    }

    /**
     * A URL counts as usable when either the deep-link resolver or the scheme handler accepts it.
     * openUrl then tries the scheme handler first.
     */
    private boolean canHandleUrl(final Context context, final String url) {
        return DeepLinkResolver.canResolve(context, url) || UrlSchemeHandler.canHandle(context, url);
    }

    /**
     * Determines which url to open and does so. Order of priority is:
     * <p>
     * <br> 1. Deeplink
     * <br> 2. Notification
     *
     * @param context The context used to open the url.
     * @param perform Whether the url is actually opened or only checked.
     * @return true, if a url was found within this ad that could be used. false otherwise.
     */
    private boolean handleClick(final Context context, final boolean perform) {
        if (perform) {
            NorneRaLogger.logInfo("Performing ad click action");
        }

        // first we check if there's an activity to handle it
        if (clickUrls.getDeepLinkUrl() != null && canHandleUrl(context, clickUrls.getDeepLinkUrl())) {
            // In a dry check this branch falls through to the final return true, because a
            // resolvable deep link already counts as usable.
            if (perform) {
                openUrl(context, clickUrls.getDeepLinkUrl());
                return true;
            }
        } else {
            // Reached when there is no deep link or it cannot be resolved. The message is logged
            // only during a real click that had a deep link.
            if (clickUrls.getDeepLinkUrl() != null && perform){
                NorneRaLogger.logInfo("No activity found to handle the deeplink '" + clickUrls.getDeepLinkUrl() + "'. Regular content will be shown.");
            }

            // Notification ads never look at the ad URL. In a dry check they also fall through to
            // the final return true.
            if (advertisement.getAdType().isNotification()) {
                if (perform) {
                    // Content without markup opens as a notification screen. Content with markup
                    // is passed to the mini browser as HTML.
                    if (!ManifestValidator.hasMarkup(((RichMediaAdvertisement) advertisement).getMarkup())) {
                        AdActivity.startActivityToShowNotificationAd(
                                context, (RichMediaAdvertisement) advertisement);
                    } else {
                        AdActivity.startActivityToShowAdContentInMiniBrowser(
                                context, ((RichMediaAdvertisement) advertisement).getHtml());
                    }

                    lastOpenUrl = "notification://" + advertisement.getCrId();

                    return true;
                }
            } else {
                // The ad URL is tried in two steps: first a resolver or scheme handler, then the
                // mini browser when it is http or https.
                if (canHandleUrl(context, clickUrls.getAdUrl())) {
                    if (perform) {
                        openUrl(context, clickUrls.getAdUrl());
                        return true;
                    }
                } else if (ManifestValidator.isHttpOrHttpsUrl(clickUrls.getAdUrl())) {
                    if (perform) {
                        AdActivity.startActivityToShowAdContentInMiniBrowser(
                                context, clickUrls.getAdUrl());

                        lastOpenUrl = clickUrls.getAdUrl();

                        return true;
                    }
                } else {
                    if (perform) {
                        NorneRaLogger.logInfo("Click not performed. No activity found to handle the ad url: '" + clickUrls.getAdUrl() + "'");
                    }

                    // The only false result: a non-notification ad whose URL is neither handleable
                    // nor http(s). It is returned in both modes, so canPerformClick and
                    // performClick agree.
                    return false;
                }
            }
        }

        // Reached by every dry check that found a usable path, because each perform branch returns
        // earlier.
        return true;
    }

    public static Factory getFactory() {
        return factory;
    }

    /**
     * Scheme-handled URLs are processed in place. Any other URL is started as the intent built by
     * IntentFactory.createOpenUrlIntent from the given context.
     */
    private void openUrl(final Context context, final String url) {
        if (UrlSchemeHandler.canHandle(context, url)) {
            UrlSchemeHandler.handle(context, url);
        } else {
            final Intent intent = IntentFactory.createOpenUrlIntent(context, url);
            context.startActivity(intent);
        }

        // Recorded after either path, so AdFragment can check afterwards what was opened.
        lastOpenUrl = url;
    }

    @Nullable
    public String getLastOpenUrl() {
        return lastOpenUrl;
    }

    /**
     * Stores the controller inside a bundle.
     *
     * @param outState The bundle used to store the controller information.
     */
    public void saveState(@NonNull final Bundle outState) {
        // restoreState reads these same three keys. They differ from AdClickManager's keys, so
        // both can sit in one bundle if needed.
        outState.putSerializable("adClickUrl", clickUrls);
        outState.putSerializable("ad", advertisement);
        outState.putString("lastOpenUrl", lastOpenUrl);
    }

    /**
     * Performs the click action.
     */
    public boolean performClick(final Context context) {
        return handleClick(context, true);
    }

    /**
     * Restores the state using a bundle.
     *
     * @param savedInstanceState The bundle used to store the controller information.
     */
    public void restoreState(@Nullable final Bundle savedInstanceState) {
        // Each value is restored only when its key exists, so a partial bundle leaves the
        // constructor values in place for missing entries.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("ad")) {
                advertisement = (Advertisement) savedInstanceState.getSerializable("ad");
            }
            if (savedInstanceState.containsKey("adClickUrl")) {
                clickUrls = (ClickUrls) savedInstanceState.getSerializable("adClickUrl");
            }
            if (savedInstanceState.containsKey("lastOpenUrl")) {
            	lastOpenUrl = savedInstanceState.getString("lastOpenUrl");
            }
        }
    }

    /**
     * Instance factory kept in the static field; AdFragment creates performers through it.
     */
    public static class Factory {

        public AdClickPerformer create(Advertisement advertisement,
                                       ClickUrls clickUrls) {
            return new AdClickPerformer(advertisement, clickUrls);
        }

    }
}
