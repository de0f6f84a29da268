/*
 * Robolectric test of InterstitialAd. Loading and showing the ad starts AdActivity, which hosts an
 * InterstitialAdView. Closing it by back press or by the overlay's last child reports onAdClosed
 * and leaves the ad unloaded. The listener appends each callback's name to heard, so the order of
 * ready, opened and closed is asserted directly.
 */
package com.nornera.android.ads.interstitial;

import static com.nornera.android.ads.AdsTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.ViewGroup;

import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdsTests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    private final List<Object> heard = new ArrayList<>();
    private final InterstitialAdListener listener = new InterstitialAdListener() {
        @Override
        public void onAdReady(InterstitialAd interstitialAd) {
            heard.add("ready");
        }

        @Override
        public void onAdError(InterstitialAd interstitialAd, AdError error) {
            heard.add(error);
        }

        @Override
        public void onAdOpened(InterstitialAd interstitialAd) {
            heard.add("opened");
        }

        @Override
        public void onAdClosed(InterstitialAd interstitialAd) {
            heard.add("closed");
        }

        @Override
        public void onAdLeftApplication(InterstitialAd interstitialAd) {
            heard.add("left");
        }
    };

    /** Loads and shows the ad, and returns the SDK activity that shows it. */
    private ActivityController<AdActivity> loadAndShow(InterstitialAd ad) throws Exception {
        // Clears heard so each show is checked on its own events. show starts the activity on the
        // application, and that intent is replayed into a real AdActivity.
        heard.clear();
        ad.loadAd(new AdRequest());
        await(ad::isLoaded);
        ad.show();
        Application application = RuntimeEnvironment.getApplication();
        return Robolectric.buildActivity(AdActivity.class, shadowOf(application).getNextStartedActivity()).setup();
    }

    @Test
    public void interstitialOpensInTheSdkActivityAndClosesOnBackOrClose() throws Exception {
        InterstitialAd ad = new InterstitialAd(AdsTests.init("ads-key"));
        ad.setInterstitialAdListener(listener);

        ActivityController<AdActivity> activity = loadAndShow(ad);
        assertEquals(List.of("ready", "opened"), heard);
        ViewGroup content = activity.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof InterstitialAdView);
        // Back finishes the activity, but "closed" is heard only once the activity is destroyed.
        activity.get().onBackPressed();
        assertTrue(activity.get().isFinishing());
        activity.destroy();
        assertEquals(List.of("ready", "opened", "closed"), heard);
        // A shown ad is used up, so the second show below loads again first.
        assertFalse(ad.isLoaded());

        activity = loadAndShow(ad);
        ViewGroup overlay = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        // The overlay's last child acts as the close button, and clicking it finishes the activity
        // just as back does.
        overlay.getChildAt(overlay.getChildCount() - 1).performClick();
        assertTrue(activity.get().isFinishing());
        activity.destroy();
        assertEquals(List.of("ready", "opened", "closed"), heard);
    }
}
