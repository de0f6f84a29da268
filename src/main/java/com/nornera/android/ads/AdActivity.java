package com.nornera.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.nornera.android.NorneRaActivity;
import com.nornera.android.ads.core.ClickUrls;
import com.nornera.android.models.Advertisement;
import com.nornera.android.models.RichMediaAdvertisement;
import com.nornera.android.private_.ActivityActionFactory;
import com.nornera.android.private_.AdFragment;
import com.nornera.android.private_.BaseAdFragment;
import com.nornera.android.private_.InterstitialFragment;
import com.nornera.android.private_.ManifestValidator;
import com.nornera.android.private_.MiniBrowserFragment;
import com.nornera.android.private_.NotificationAdFragment;

import java.nio.charset.Charset;

/**
 * The SDK activity that the app declares in its manifest. It hosts the fragment of each ad screen:
 * the click, the mini browser, the interstitial and the notification ad.
 */
public class AdActivity extends NorneRaActivity
{
    /**
     * The fragment factories, given to the activity in its intent; their arguments are the
     * intent's extras.
     */
    private enum Action implements ActivityActionFactory
    {
        /**
         * The constants travel in the intent as Serializable, by name, so a renamed constant no
         * longer matches an intent built before.
         */
        CLICK
        {
            @Override
            public BaseAdFragment createAction(Activity activity, Bundle bundle)
            {
                // Both extras come from createClickIntent; a missing one arrives here as null.
                return AdFragment.newInstance((Advertisement) bundle.getSerializable("ad"),
                        (ClickUrls) bundle.getSerializable("ad_click_url"));
            }
        },
        MINI_BROWSER
        {
            @Override
            public BaseAdFragment createAction(Activity activity, Bundle bundle)
            {
                return MiniBrowserFragment.newInstance(bundle.getString("Url"));
            }
        },
        INTERSTITIAL
        {
            @Override
            public BaseAdFragment createAction(Activity activity, Bundle bundle)
            {
                return InterstitialFragment.newInstance();
            }
        },
        NOTIFICATION_AD
        {
            @Override
            public BaseAdFragment createAction(Activity activity, Bundle bundle)
            {
                return NotificationAdFragment.newInstance((RichMediaAdvertisement) bundle.getSerializable("ad"));
            }
        }
    }

    /**
     * Opens a clicked ad's content and counts the click.
     */
    public static void startActivityToPerformClick(Context context, Advertisement ad, ClickUrls clickUrls)
    {
        context.startActivity(createClickIntent(context, ad, clickUrls));
    }

    /**
     * The intent of a click, also for a notification ad's tap.
     */
    public static Intent createClickIntent(Context context, Advertisement ad, ClickUrls clickUrls)
    {
        // The translucent theme leaves the screen behind visible while the click is handled.
        Intent intent = createIntent(context, Action.CLICK, android.R.style.Theme_Translucent_NoTitleBar);
        intent.putExtra("ad", ad);
        intent.putExtra("ad_click_url", clickUrls);
        return intent;
    }

    /**
     * Shows a web page, or an ad's HTML, in the mini browser.
     */
    public static void startActivityToShowAdContentInMiniBrowser(Context context, String content)
    {
        // Anything that is not an http or https URL is sent as a base64 data URL, so any HTML fits
        // in the one Url extra. Example: "<b>" becomes data:text/html;charset=utf-8;base64,PGI+.
        // NO_WRAP keeps line breaks out of the URL.
        String url = ManifestValidator.isHttpOrHttpsUrl(content) ? content : "data:text/html;charset=utf-8;base64,"
                + Base64.encodeToString(content.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
        context.startActivity(createIntent(context, Action.MINI_BROWSER, 0).putExtra("Url", url));
    }

    public static void startActivityToShowNotificationAd(Context context, RichMediaAdvertisement ad)
    {
        context.startActivity(createIntent(context, Action.NOTIFICATION_AD, 0).putExtra("ad", ad));
    }

    /**
     * Shows the interstitial whose overlay is in the AdCoreRegistry.
     */
    public static void startActivityToShowInterstitial(Context context)
    {
        context.startActivity(createIntent(context, Action.INTERSTITIAL, android.R.style.Theme_Translucent_NoTitleBar));
    }

    private static Intent createIntent(Context context, Action action, int theme)
    {
        Intent intent = new Intent(context, AdActivity.class);
        // The action and theme go under fixed keys; whatever reads them back must use the same
        // strings.
        intent.putExtra("Y2Y500DEYHIFAYWWFDWC", action);
        intent.putExtra("LGCINJ98GOLCS71L5S9W", theme);
        // Android does not allow an activity to be started from a non-activity context without
        // NEW_TASK.
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
