/*
 * Shows the interstitial overlay held by the shared registry and passes its lifecycle on to it.
 * onAttach takes the controller from AdCoreRegistry and announces the show. Its layout becomes the
 * fragment view with a translucent background, and back presses go to the controller. onDestroy
 * announces the dismissal and drops the reference. Without a controller the activity is finished
 * during onCreate.
 */
package com.nornera.android.private_;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nornera.android.R;
import com.nornera.android.ads.core.AdCoreRegistry;
import com.nornera.android.log.LogTagUtils;

public class InterstitialFragment extends BaseAdFragment {
    public static final String logTag = LogTagUtils.getTag(InterstitialFragment.class);
    protected AdOverlayController overlay;

    public static InterstitialFragment newInstance() {
        return new InterstitialFragment();
    }

    @Override
    public boolean handleBackPressed() {
        try {
            // Without a controller the press is not consumed. If the listener throws, the error is
            // reported and the press also falls back to not consumed.
            return (overlay != null) ? overlay.notifyBackPressed() : super.handleBackPressed();
        } catch (Throwable throwable) {
            logError(logTag, throwable);
        }
        return super.handleBackPressed();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Read on attach, which comes before onCreate; onCreate uses this field to decide
            // whether to continue.
            overlay = AdCoreRegistry.getInstance().getOverlayController();
            if (overlay != null) {
                overlay.notifyShow(activity);
            }
        } catch (Throwable throwable) {
            logError(logTag, throwable);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (overlay == null) {
            // close the activity, shouldn't have been created without interstitial instance
            finishActivity();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        try {
            if (overlay != null) {
                // The controller's layout object itself becomes the view. A failure yields a null
                // view after the error has closed the activity.
                View view = overlay.getOverlayLayout();
                if (view != null){
                    view.setBackgroundResource(R.color.ilm_black_translucent);
                }

                return view;
            }
        } catch (Throwable throwable) {
            logError(logTag, throwable);
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // The ad is dismissed when its screen goes away, then the reference to the registry's
        // controller is dropped so this fragment does not keep it after destruction.
        try {
            if (overlay != null) {
                overlay.notifyDismiss();
            }
        } catch (Throwable throwable) {
            logError(logTag, throwable);
        }
        overlay = null;
        super.onDestroy();
    }

}
