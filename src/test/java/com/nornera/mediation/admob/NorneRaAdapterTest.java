/*
 * Drives NorneRaAdapter as the Google Mobile Ads SDK drives a custom event. AdsTests.init readies
 * the environment and returns its context. The adapter is asked for a banner or an interstitial
 * with a JSON server parameter, and a Listener records each callback in heard, in order. Loads are
 * not reported at once, so AdsTests.await polls until the expected entry appears. The static
 * helpers adErrorToAdMobError and createAdRequest are tested directly for the error-code mapping
 * and for how mediation targeting becomes an AdRequest.
 */
package com.nornera.mediation.admob;

import static com.nornera.android.ads.AdsTests.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.nornera.android.ads.AdActivity;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.AdType;
import com.nornera.android.ads.AdView;
import com.nornera.android.ads.AdsTests;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class NorneRaAdapterTest {

    /**
     * The server parameter as mediation hands it over: the app id and the ad unit, as JSON.
     */
    private static final String PARAMETER = "{\"app_id\":\"ads-key\",\"ad_unit_id\":\"unit-1\"}";

    /**
     * Every Listener of a test adds to this one list: callbacks as strings and failures as Integer
     * codes, so whole sequences compare with List.of.
     */
    private final List<Object> heard = new ArrayList<>();
    /**
     * Only the banner onAdLoaded(View) fills this, so the test can click the banner it was given.
     */
    private View loaded;

    /** Hears both kinds of custom event, as the Google Mobile Ads SDK would. */
    private class Listener implements CustomEventBannerListener, CustomEventInterstitialListener {
        @Override
        public void onAdLoaded(View view) {
            loaded = view;
            heard.add("loaded");
        }

        @Override
        public void onAdLoaded() {
            heard.add("loaded");
        }

        @Override
        public void onAdClicked() {
            heard.add("clicked");
        }

        @Override
        public void onAdClosed() {
            heard.add("closed");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            heard.add(errorCode);
        }

        @Override
        public void onAdLeftApplication() {
            heard.add("left");
        }

        @Override
        public void onAdOpened() {
            heard.add("opened");
        }
    }

    /**
     * Each request built here carries the single keyword "coffee", whatever the other targeting
     * is.
     */
    private static MediationAdRequest request(final int gender, final Date birthday, final int childDirected) {
        return new MediationAdRequest() {
            @Override
            public Date getBirthday() {
                return birthday;
            }

            @Override
            public int getGender() {
                return gender;
            }

            @Override
            public Set<String> getKeywords() {
                return Collections.singleton("coffee");
            }

            @Override
            public int taggedForChildDirectedTreatment() {
                return childDirected;
            }
        };
    }

    /**
     * Gender 0 is unknown, there is no birthday, and child-directed treatment is unspecified, so
     * this request adds no targeting.
     */
    private static final MediationAdRequest UNTARGETED =
            request(0, null, MediationAdRequest.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED);

    @Test
    public void bannerInitialisesTheSdkLoadsTheMatchingAdViewAndReportsItsClick() throws Exception {
        Application app = (Application) AdsTests.init(null);
        NorneRaAdapter adapter = new NorneRaAdapter();
        adapter.requestBannerAd(app, new Listener(), PARAMETER, AdSize.SMART_BANNER, UNTARGETED, null);
        await(() -> heard.contains("loaded"));
        // AdSize.SMART_BANNER must become the SDK's AdType.SMART_BANNER.
        assertEquals(AdType.SMART_BANNER, ((AdView) loaded).getType());

        // One click must report "clicked", then "left", and start AdActivity.
        loaded.performClick();
        assertEquals(List.of("loaded", "clicked", "left"), heard);
        assertEquals(AdActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannerWithoutAnAppIdOrOfAnUnknownSizeIsAnInvalidRequest() throws Exception {
        Context app = AdsTests.init(null);
        NorneRaAdapter adapter = new NorneRaAdapter();
        adapter.requestBannerAd(app, new Listener(), "", new AdSize(320, 50), UNTARGETED, null);
        // The empty parameter has no app_id, so it fails with code 1.
        await(() -> heard.size() == 1);
        // This second failure is asserted without awaiting, so an unknown size such as 100x100
        // must be reported synchronously, also as code 1.
        adapter.requestBannerAd(app, new Listener(), PARAMETER, new AdSize(100, 100), UNTARGETED, null);
        assertEquals(List.of(1, 1), heard);
    }

    @Test
    public void interstitialLoadsOpensAndCloses() throws Exception {
        Application app = (Application) AdsTests.init(null);
        NorneRaAdapter adapter = new NorneRaAdapter();
        adapter.requestInterstitialAd(app, new Listener(), PARAMETER, UNTARGETED, null);
        // Showing before the load has finished must start no activity.
        adapter.showInterstitial();
        assertNull(shadowOf(app).getNextStartedActivity());
        await(() -> heard.contains("loaded"));

        adapter.showInterstitial();
        // Builds the activity from the intent the adapter started; after setup() the listener has
        // heard "opened".
        ActivityController<AdActivity> activity =
                Robolectric.buildActivity(AdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(List.of("loaded", "opened"), heard);
        activity.get().onBackPressed();
        // Back press plus destroy must report "closed" exactly once.
        activity.destroy();
        assertEquals(List.of("loaded", "opened", "closed"), heard);
    }

    @Test
    public void noFillFromTheServerIsAdMobsNoFillAndEachErrorHasItsCode() throws Exception {
        new NorneRaAdapter().requestBannerAd(AdsTests.init(null), new Listener(), PARAMETER,
                new AdSize(728, 90), UNTARGETED, null);
        await(() -> heard.size() == 1);
        // The 728x90 banner gets no ad from the server and is reported as code 3.
        assertEquals(List.of(3), heard);

        // INTERNAL_ERROR maps to 0, INVALID_SDK_VERSION and NO_FILL to 3, NETWORK_NOT_AVAILABLE
        // and TIMEOUT to 2, and INVALID_REQUEST, UNAUTHORIZED and GOOGLE_PLAY_SERVICES_NOT_FOUND
        // to 1.
        assertEquals(List.of(0, 3, 3, 2, 2, 1, 1, 1), Stream.of(AdError.INTERNAL_ERROR, AdError.INVALID_SDK_VERSION,
                AdError.NO_FILL, AdError.NETWORK_NOT_AVAILABLE, AdError.TIMEOUT, AdError.INVALID_REQUEST,
                AdError.UNAUTHORIZED, AdError.GOOGLE_PLAY_SERVICES_NOT_FOUND)
                .map(NorneRaAdapter::adErrorToAdMobError).collect(Collectors.toList()));
    }

    @Test
    public void mediationTargetingBecomesTheAdRequest() throws Exception {
        // Gender 2 becomes "female". A birthday of one millisecond before the epoch adds no
        // birthdate. The TRUE tag sets getTaggedForChildren, and the request agent is always
        // "admob".
        AdRequest request = NorneRaAdapter.createAdRequest(request(2, new Date(-1L),
                MediationAdRequest.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE), "unit-1");
        JSONObject profile = new JSONObject();
        request.getUserProfile().parseToJSON(profile);
        assertEquals("{\"gender\":\"female\"}", profile.toString());
        assertTrue(request.getTaggedForChildren());
        assertEquals("admob", request.getRequestAgent());
        assertEquals("unit-1", request.getAdUnitId());

        // Gender 9 is outside 0 to 2 and adds no gender. The birthday is written as
        // year-month-day. The FALSE tag clears getTaggedForChildren, and a null ad unit is
        // accepted.
        request = NorneRaAdapter.createAdRequest(request(9, new GregorianCalendar(1990, Calendar.MAY, 17).getTime(),
                MediationAdRequest.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE), null);
        profile = new JSONObject();
        request.getUserProfile().parseToJSON(profile);
        assertEquals("{\"birthdate\":\"1990-05-17\"}", profile.toString());
        assertFalse(request.getTaggedForChildren());
    }
}
