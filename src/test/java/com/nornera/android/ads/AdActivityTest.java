/*
 * Starts AdActivity through its static starters, takes the intent recorded by Robolectric's shadow
 * application, and builds the activity from it. The tests check the mini browser's share and
 * open-in-browser menu actions and its back navigation through WebView history. They also check
 * the title and text shown for a notification ad without markup, and that the activity finishes
 * when the SDK is flagged with an error.
 */
package com.nornera.android.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.nornera.android.R;
import com.nornera.android.models.RichMediaAdvertisement;
import com.nornera.android.private_.DevModeChecker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    private static final String PAGE = "https://shop.example.com/bakery";

    private AdActivity showInMiniBrowser() {
        AdActivity.startActivityToShowAdContentInMiniBrowser(RuntimeEnvironment.getApplication(), PAGE);
        // Robolectric records started activities instead of launching them, so the intent is taken
        // from the shadow.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
    }

    @Test
    public void miniBrowserSharesOrOpensItsPageAndGoesBackInItsHistory() throws Exception {
        AdsTests.init("ads-key");
        AdActivity activity = showInMiniBrowser();
        ShadowActivity shadow = shadowOf(activity);

        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadow.clickMenuItem(R.id.ilm_action_share));
        Intent share = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(PAGE, share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(shadow.clickMenuItem(R.id.ilm_action_open_browser));
        Intent open = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse(PAGE), open.getData());

        // The WebView is the first child of the content view.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(webView).pushEntryToHistory(PAGE);
        shadowOf(webView).pushEntryToHistory(PAGE + "/bread");
        activity.onBackPressed();
        // With two history entries the first back press goes back in the WebView instead of
        // finishing.
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // Now at the first entry, back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationAdWithoutMarkupShowsItsTitleAndText() throws Exception {
        AdsTests.init("ads-key");
        // The ad JSON holds only id, type, title and text, so the activity falls back to its title
        // and description views.
        RichMediaAdvertisement ad = new RichMediaAdvertisement(new JSONObject()
                .put("id", "n-1").put("type", "notification").put("title", "Lunch deal").put("ad_text", "Soup and bread"),
                AdType.NOTIFICATION);
        AdActivity.startActivityToShowNotificationAd(RuntimeEnvironment.getApplication(), ad);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
        assertEquals("Lunch deal", ((TextView) activity.findViewById(R.id.ilm_title)).getText().toString());
        assertEquals("Soup and bread", ((TextView) activity.findViewById(R.id.ilm_description)).getText().toString());
    }

    @Test
    public void sdkActivityClosesWhenTheSdkIsNotReady() throws Exception {
        AdsTests.init("ads-key");
        DevModeChecker.ErrorCategory.SDK.flagError();
        // The flagged error makes the activity finish during setup.
        assertTrue(showInMiniBrowser().isFinishing());
        AdsTests.init("ads-key");
    }
}
