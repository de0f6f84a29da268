/*
 * Drives one ad click through the lifecycle of the hosting activity. onCreate builds a click
 * manager and a click performer from the fragment arguments, then restores their saved bundles.
 * The first resume performs the click and, if something opened, registers it with the server. A
 * later resume means the user came back, so it reports the return and closes the activity. The
 * firstResume flag separates these two phases and is saved with the state, so recreation does not
 * repeat the click.
 */
package com.nornera.android.private_;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.nornera.android.ads.core.ClickUrls;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.Advertisement;

/**
 * Ad fragment used for launching deeplinks and notifying the click and back to application
 * requests.
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AdFragment extends BaseAdFragment {

    private static final String logTag = LogTagUtils.getTag(AdFragment.class);
    private AdClickPerformer clickPerformer;
    protected AdClickManager clickManager;
    protected boolean firstResume;

    /**
     * Creates an instance of ad fragment using the ad configuration.
     *
     * @param ad The ad configuration.
     * @param clickUrls The click urls.
     * @return The fragment.
     */
    public static AdFragment newInstance(Advertisement ad, ClickUrls clickUrls) {
        // These argument keys must match the ones read in onCreate.
        Bundle bundle = new Bundle();
        bundle.putSerializable("ad", ad);
        bundle.putSerializable("ad_click_url", clickUrls);

        AdFragment adFragment = new AdFragment();
        adFragment.setArguments(bundle);

        return adFragment;
    }

    /**
     * A null URL, as after a click that opened nothing, never counts as a calendar event.
     */
    private static boolean isCalendarEvent(@Nullable String url) {
        return (url != null &&
                UrlSchemeHandler.getAction(url) == UrlAction.CREATE_CALENDAR_EVENT);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Advertisement ad = (Advertisement) getArguments().get("ad");
            ClickUrls clickUrls = (ClickUrls) getArguments().get("ad_click_url");
            // Set before the restore, so a saved value, when present, overrides this fresh
            // default.
            firstResume = true;
            clickManager = new AdClickManager(ad, clickUrls);
            clickPerformer = AdClickPerformer.getFactory().create(ad, clickUrls);
            if (savedInstanceState != null) {
                firstResume = savedInstanceState.getBoolean("firstResume", firstResume);
                clickManager.restoreState(savedInstanceState.getBundle("adClickManager"));
                clickPerformer.restoreState(savedInstanceState.getBundle("adClickPerformer"));
            }
        } catch (Throwable throwable) {
            // Reports the error and finishes the activity through logError. clickManager may then
            // still be null, and onResume treats that as a reason to finish.
            logError(logTag, throwable);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // A null manager means onCreate failed.
            if (clickManager == null || isActivityFinishing()) {
                finishActivity();
            } else {
                if (firstResume) {
                    firstResume = false;
                    // The click is registered with the server only when an action actually
                    // started.
                    boolean clickPerformed = clickPerformer.performClick(getActivity());
                    if (clickPerformed) {
                        clickManager.registerClick(getActivity());
                    }

                    boolean calendarEvent = clickPerformed && isCalendarEvent(clickPerformer.getLastOpenUrl());

                    // When nothing opened there is nothing to return from, and a calendar-event
                    // URL is treated the same way. In both cases the activity closes at once
                    // instead of waiting for a second resume.
                    if ((!clickPerformed) || calendarEvent) {
                        finishActivity();
                    }
                } else {
                    // Second resume: the user is back from what the click opened. The return is
                    // reported with the time elapsed since registerClick, then the screen closes.
                    clickManager.backToApplication(getActivity());
                    finishActivity();
                }
            }
        } catch (Throwable throwable) {
            logError(logTag, throwable);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            if (clickManager != null) {
                Bundle managerBundle = new Bundle();
                clickManager.saveState(managerBundle);
                outState.putBundle("adClickManager", managerBundle);
            }
            if (clickPerformer != null) {
                Bundle performerBundle = new Bundle();
                clickPerformer.saveState(performerBundle);
                outState.putBundle("adClickPerformer", performerBundle);
            }
            // Saved so a recreated fragment continues in the return phase instead of performing
            // the click again.
            outState.putBoolean("firstResume", firstResume);
        } catch (Throwable e) {
            logError(logTag, e);
        }
        super.onSaveInstanceState(outState);
    }

}
