package com.nornera.android.private_;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.nornera.android.ads.views.CloseableLayout;

/**
 * Holds the closeable overlay layout of an ad and forwards its lifecycle to a listener.
 */
public class AdOverlayController {

	/**
	 * The listener used to notify the ad overlay controller how the interstitial is behaving.
	 */
    public interface Listener {

        /**
         * Called by the controller when it's being displayed on an activity.
         *
         * @param activity the activity where this interstitial will be displayed.
         */
        void onShow(Activity activity);

        /**
         * Called by the controller when it stops being displayed.
         */
        void onDismiss();

        /**
         * Called by the controller when the back button is pressed.
         */
        boolean onBackPressed();

    }

    private CloseableLayout overlayLayout;
    /**
     * A null listener is allowed; every notify method then does nothing, and back press reports
     * that it was not consumed.
     */
    protected Listener listener;

    /**
     * Creates a custom view controller with an overlay and a listener.
     *
     * @param overlayLayout the layout that overlays the interstitial with the close button.
     * @param listener the listener to notify interstitial behavior.
     */
    public AdOverlayController(@NonNull CloseableLayout overlayLayout, @Nullable final Listener listener) {
        this.overlayLayout = overlayLayout;
        this.listener = listener;
    }

    /**
     * Gets the layout overlay of the ad.
     *
     * @return the layout.
     */
    public CloseableLayout getOverlayLayout() {
    	return overlayLayout;
    }

    /**
     * Notifies the activity given that this interstitial is being shown.
     *
     * @param activity the activity where the interstitial is shown.
     */
    public void notifyShow(final Activity activity) {
        if ( listener != null ) {
            listener.onShow(activity);
        }
    }

    /**
     * Notifies interstitial that its lifecycle finished.
     */
    public void notifyDismiss() {
        if ( listener != null ) {
            listener.onDismiss();
        }
    }

    /**
     * Notifies the interstitial that the back pressed key was pressed. In case the action was
     * consumed by the interstitial, returns true, false otherwise.
     *
     * @return true, if the back pressed action was consumed by the interstitial.
     */
    public boolean notifyBackPressed() {
        // Returns false when there is no listener, so the host handles back itself.
        return ((listener != null) && listener.onBackPressed());
    }
    
}
