/*
 * Robolectric tests of AdView against the test server. They cover a banner that renders its markup
 * in a child WebView and sends a click through AdActivity to a browser screen, with click and
 * return tracking. They also cover errors passed to AdViewListener, a native ad that fills the
 * app's own child views by id, an image that loads on retry after a failed attempt, and an
 * impression counted once after a second in view. Each test calls AdsTests.init before it builds
 * views. Each listener callback appends to the shared heard list, so the tests assert on the order
 * of events there.
 */
package com.nornera.android.ads;

import static com.nornera.android.ads.AdsTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nornera.android.R;
import com.nornera.android.core.communication.Request;
import com.nornera.android.models.Category;
import com.nornera.android.private_.ImageViewLoader;
import com.nornera.android.private_.RequestConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    /**
     * Holds callbacks in the order they arrive: the strings "ready" and "left", or the AdError
     * itself, so a test can compare the whole list with List.of(...).
     */
    private final List<Object> heard = new ArrayList<>();
    private final AdViewListener listener = new AdViewListener() {
        @Override
        public void onAdViewReady(AdView adView) {
            heard.add("ready");
        }

        @Override
        public void onAdError(AdView adView, AdError error) {
            heard.add(error);
        }

        @Override
        public void onAdLeftApplication(AdView adView) {
            heard.add("left");
        }
    };

    /**
     * Attaches the shared listener before loadAd so no callback is missed, and requests one
     * category whose id and name are both the given string. The result arrives asynchronously and
     * shows up only through heard.
     */
    private AdView load(Context context, AdType type, String category) {
        AdView adView = new AdView(context);
        adView.setType(type);
        adView.setAdListener(listener);
        AdRequest request = new AdRequest();
        request.setCategories(Collections.singleton(new Category(category, category)));
        adView.loadAd(request);
        return adView;
    }

    @Test
    public void bannerShowsItsMarkupAndAClickOpensTheMiniBrowserCountsAndComesBack() throws Exception {
        AdsTests.init("ads-key");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = load(host, AdType.BANNER, "food");
        await(() -> heard.contains("ready"));
        // The banner's markup is loaded into the WebView, which is the view's first child.
        WebView webView = (WebView) adView.getChildAt(0);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Fresh bread"));

        // The click reports onAdLeftApplication at once, so "left" follows "ready" at index 1. It
        // also starts an activity on the host, and that intent is then replayed into a real
        // AdActivity.
        adView.performClick();
        assertEquals("left", heard.get(1));
        Intent click = shadowOf(host).getNextStartedActivity();
        ActivityController<AdActivity> activity = Robolectric.buildActivity(AdActivity.class, click).setup();
        // The click's AdActivity in turn starts another AdActivity, which carries the landing page
        // in its "Url" extra.
        Intent browser = shadowOf(activity.get()).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://shop.example.com/bakery", browser.getStringExtra("Url"));
        await(() -> AdsTests.tracked().contains("click?ad=banner-1"));

        // Pausing and resuming counts as coming back: the back hit carries the time spent away,
        // and the activity then finishes itself.
        activity.pause().resume();
        await(() -> AdsTests.tracked().stream().anyMatch(hit -> hit.startsWith("back?ad=banner-1&duration=")));
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void errorsReachTheListener() throws Exception {
        // Without an ads key the request fails with UNAUTHORIZED. With a key, the "electronics"
        // banner and the native "food" request fail with the other two errors. Each await waits
        // for exactly one more entry, which fixes the order the final assertion checks.
        Context context = AdsTests.init(null);
        load(context, AdType.BANNER, "food");
        await(() -> heard.size() == 1);
        AdsTests.init("ads-key");
        load(context, AdType.BANNER, "electronics");
        await(() -> heard.size() == 2);
        load(context, AdType.NATIVE, "food");
        await(() -> heard.size() == 3);
        assertEquals(List.of(AdError.UNAUTHORIZED, AdError.NO_FILL, AdError.INVALID_REQUEST), heard);
    }

    @Test
    public void nativeAdViewBindsTheAdToTheAppsViews() throws Exception {
        Context context = AdsTests.init("ads-key");
        AdView adView = new AdView(context);
        adView.setType(AdType.NATIVE);
        adView.setAdListener(listener);
        // The views are created with the SDK's resource ids and added before loadAd, so they are
        // present when the ad is bound. The texts are set by the time "ready" is heard, while the
        // image arrives later, hence its own await.
        TextView title = new TextView(context);
        title.setId(R.id.ilm_title);
        TextView text = new TextView(context);
        text.setId(R.id.ilm_description);
        ImageView image = new ImageView(context);
        image.setId(R.id.ilm_image);
        adView.addView(title);
        adView.addView(text);
        adView.addView(image);
        adView.loadAd(new AdRequest());

        await(() -> heard.contains("ready"));
        assertEquals("Coffee for two", title.getText().toString());
        assertEquals("Two cappuccinos for the price of one", text.getText().toString());
        await(() -> image.getDrawable() != null);
    }

    @Test
    public void anImageThatFailedToLoadLoadsOnTheNextTry() throws Exception {
        Context context = AdsTests.init("ads-key");
        ImageView image = new ImageView(context);
        String url = "https://ads.service.example/api/v3/images/icon.png?retry";
        // Sends the first load to a server that the test expects to fail.
        System.setProperty(RequestConfig.SERVER_PROPERTY, "http://127.0.0.1:1");
        ImageViewLoader.loadImage(image, url);
        // The loader keeps the pending request on the view.
        Request failing = (Request) image.getTag(R.id.ilm_call_to_action);
        // Lets the failed request end before retrying, so the retry is not a duplicate of a
        // request still pending on the view.
        await(failing::isTerminated);
        AdsTests.init("ads-key");
        // loadImage is called again on every pass until a drawable appears, which requires that
        // the earlier failure does not block a new load of the same URL.
        await(() -> {
            ImageViewLoader.loadImage(image, url);
            return image.getDrawable() != null;
        });
    }

    @Test
    public void impressionIsCountedOnceAfterASecondInView() throws Exception {
        AdsTests.init("ads-key");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AdView adView = load(host, AdType.BANNER, "fashion");
        // A 320 by 50 layout makes the ad laid out and visible, which the impression timing
        // depends on.
        host.setContentView(adView, new ViewGroup.LayoutParams(320, 50));
        await(() -> heard.contains("ready"));
        // Half a second of looper time in view is below the one-second threshold, so no view hit
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(!AdsTests.tracked().contains("view?ad=banner-2"));

        // Another 1000 ms brings the time in view to 1500 ms, past one second, so the view hit is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        await(() -> AdsTests.tracked().contains("view?ad=banner-2"));
        // Two more seconds of looper time and a short real wait give any repeated hit time to
        // arrive, so the frequency check proves the impression was counted once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(200);
        assertEquals(1, Collections.frequency(AdsTests.tracked(), "view?ad=banner-2"));
    }
}
