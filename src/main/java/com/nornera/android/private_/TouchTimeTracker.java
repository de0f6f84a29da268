package com.nornera.android.private_;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

/**
 * Tracks the time of the last touch release on a given view.
 */
public class TouchTimeTracker {

    private long lastTouchTime;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            final int action = motionEvent.getAction();
            // Only a release updates the time. Downs, moves and cancels leave it unchanged.
            if (action == MotionEvent.ACTION_UP) {
                lastTouchTime = SystemClock.elapsedRealtime();
            }
            // we're just tracking the touch action, not handling it
            return false;
        }
    };

    /**
     * Constructs the tracker and attach it to the view given.
     *
     * @param view The view.
     */
    public TouchTimeTracker(View view) {
        attachTo(view);
    }

    /**
     * Attaches the tracker to the view given.
     *
     * @param view The view.
     */
    public void attachTo(View view) {
        // This replaces any touch listener already on the view.
        view.setOnTouchListener(touchListener);
    }

    /**
     * Determines if we may consider the view to be touched recently, that is, within the
     * last 2 seconds.
     *
     * @return True if touched recently, false otherwise.
     */
    public boolean wasRecentlyTouched() {
        // The 2000 ms window is exclusive. Worked example: a release at 5000 ms is recent until
        // 6999 ms. Before any release, lastTouchTime is 0, so the result is true only within 2
        // seconds of boot.
        return (SystemClock.elapsedRealtime() - lastTouchTime) < 2000;
    }

}
