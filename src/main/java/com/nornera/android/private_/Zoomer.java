/*
 * Runs a 200 ms decelerating zoom animation that a caller polls once per frame. startZoom records
 * the provider's current total scale and a target that adds the delta to it. Each computeZoom call
 * then moves currZoom along the interpolated curve by elapsed boot time, and getCurrZoom and the
 * focus getters give what to draw.
 */
package com.nornera.android.private_;

import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animates a zoom by a scale delta from the provider's current scale, decelerating.
 */
public class Zoomer
{
    private static final long DURATION = 200;

    private final ScaleProvider scaleProvider;
    private final Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Starts true, so computeZoom returns false until startZoom has been called.
     */
    private boolean finished = true;
    private long startTime;
    private float startZoom;
    private float endZoom;
    private float currZoom;
    private float focusX;
    private float focusY;

    public Zoomer(ScaleProvider scaleProvider)
    {
        this.scaleProvider = scaleProvider;
    }

    public void startZoom(float deltaScale, float focusX, float focusY)
    {
        startTime = SystemClock.elapsedRealtime();
        startZoom = currZoom = scaleProvider.getTotalScaled();
        // The delta is added, not multiplied: from a scale of 1.5, a delta of 0.5 targets 2.0.
        endZoom = startZoom + deltaScale;
        this.focusX = focusX;
        this.focusY = focusY;
        finished = false;
    }

    /**
     * @return true while animating (the last step included); getCurrZoom is then the scale to show
     */
    public boolean computeZoom()
    {
        if (finished)
        {
            return false;
        }
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        if (elapsed >= DURATION)
        {
            finished = true;
            currZoom = endZoom;
        }
        else
        {
            // DecelerateInterpolator's default curve is 1-(1-t)²; zooming from 1.0 to 2.0, at 100
            // ms t is 0.5, the curve gives 0.75 and currZoom is 1.75.
            currZoom = startZoom + (endZoom - startZoom) * interpolator.getInterpolation(elapsed / (float) DURATION);
        }
        return true;
    }

    /**
     * Passing false resumes with the old start time, so a late resume jumps straight to endZoom.
     */
    public void forceFinished(boolean finished)
    {
        this.finished = finished;
    }

    public float getCurrZoom()
    {
        return currZoom;
    }

    public float getFocusX()
    {
        return focusX;
    }

    public float getFocusY()
    {
        return focusY;
    }

    public long getDuration()
    {
        return DURATION;
    }
}
