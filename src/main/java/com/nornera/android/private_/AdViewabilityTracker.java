/*
 * Decides when an ad counts as impressed and registers that impression. Each ad maps to an
 * AdImpressionState in trackers. Views attached to a window go in visibleViews; unattached views
 * wait in pendingViews until an attach listener moves them over. A pre-draw listener on the root
 * view posts a poll 200 ms later on the main thread. Each poll checks every visible view's visible
 * percentage, runs or pauses its clock, and starts the impression once the minimum duration is
 * reached. It keeps reposting while any view is still counting. Losing window focus pauses and
 * stops all trackers, and clear unregisters and drops everything.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewTreeObserver;

import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.Advertisement;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks ad impressions. An ad is considered impressed once at least the minimum percentage of its
 * view has been visible for the minimum duration (by default 50% for 1 second).
 * <p/>
 * Listeners on the root view's ViewTreeObserver schedule a visibility poll on the main thread before each
 * draw and pause the counting when the window loses focus. The visible time is measured with
 * SystemClock.uptimeMillis().
 */

public class AdViewabilityTracker
{

    private static final String TAG = LogTagUtils.getTag(AdViewabilityTracker.class);
    /**
     * The single root view whose observer holds the listeners; weakly held so tracking does not
     * keep a window alive.
     */
    protected WeakReference<View> rootView;
    protected ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Stays null below API 18, where the window focus listener API does not exist.
     */
    protected ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener;
    @NonNull
    private final ViewabilityChecker visibilityChecker;
    @NonNull
    private final PollTask pollTask;
    @NonNull
    private final Handler handler;
    /**
     * Allows at most one pending poll; run clears it before checking views, so a poll can post the
     * next one.
     */
    private boolean pollScheduled;
    /**
     * Keyed by ad, so each ad has one state even when it is shown in several views.
     */
    protected HashMap<Advertisement, AdImpressionState> trackers;
    /**
     * Weak keys let a discarded view drop out of tracking without an explicit stopTracking.
     */
    protected WeakHashMap<View, AdImpressionState> visibleViews;
    protected WeakHashMap<View, AdImpressionState> pendingViews;


    public AdViewabilityTracker()
    {
        this(new ViewabilityChecker());
    }

    public AdViewabilityTracker(@NonNull ViewabilityChecker visibilityChecker)
    {
        this.visibilityChecker = visibilityChecker;
        this.trackers = new HashMap<>();
        this.visibleViews = new WeakHashMap<>();
        this.pendingViews = new WeakHashMap<>();
        this.rootView = new WeakReference<>(null);


        this.pollTask = new PollTask();
        this.handler = new Handler(Looper.getMainLooper());
        this.pollScheduled = false;

        //lifecycle listeners
        this.preDrawListener = new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                schedulePoll();
                // Returning true lets the draw go ahead; the listener only triggers a check.
                return true;
            }
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {

            this.windowFocusListener = new ViewTreeObserver.OnWindowFocusChangeListener()
            {
                @Override
                public void onWindowFocusChanged(boolean hasFocus)
                {
                    try
                    {
                        if (!hasFocus)
                        {
                            Context rootContext = getRootContext();
                            Iterator<AdImpressionState> trackersIterator = trackers.values().iterator();
                            while (trackersIterator.hasNext())
                            {
                                AdImpressionState tracker = trackersIterator.next();
                                // Pausing before stopping adds the last visible stretch, so the
                                // logged duration is complete.
                                tracker.pause();
                                tracker.stop(rootContext);
                            }
                        }
                    }
                    catch (Throwable e)
                    {
                        ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.ADS, true);
                    }
                }
            };
        }
    }

    /**
     * True only after the tracker's start ran; an ad that was never tracked, or was removed,
     * reports false.
     */
    public boolean isImpressed(@NonNull Advertisement ad)
    {
        AdImpressionState tracker = trackers.get(ad);
        return tracker != null && tracker.isStarted();
    }

    /**
     * Logs the final duration, removes the tracker from both view maps and trackers, and then
     * releases it.
     */
    private void removeTracker(@Nullable Context context, @NonNull AdImpressionState tracker)
    {
        tracker.pause();
        tracker.stop(context);

        if (visibleViews.containsValue(tracker))
        {
            // A tracker has one visible view, but may wait on several pending views.
            visibleViews.values().remove(tracker);
        }
        if (pendingViews.containsValue(tracker))
        {
            // values().remove would drop only one entry; removeAll with a singleton clears every
            // pending view waiting on this tracker.
            pendingViews.values().removeAll(Collections.singleton(tracker));
        }
        // Must run before release, which sets the ad to null and so would leave the map entry
        // behind.
        trackers.remove(tracker.getAd());
        tracker.release();

    }

    /**
     * Listeners follow a single root view; moving to a new root removes them from the previous one
     * and registers them there.
     */
    private void attachTracker(@NonNull View view, @NonNull AdImpressionState tracker)
    {
        View newRootView = view.getRootView();
        if (!newRootView.equals(this.rootView.get()))
        {
            unregisterListeners(this.rootView.get(), preDrawListener, windowFocusListener);
            rootView = new WeakReference<>(newRootView);
            boolean success = registerListeners(newRootView, preDrawListener, windowFocusListener);
            if (!success)
            {
                // the listeners could not be registered, so the impression is registered right away
                tracker.start(view.getContext());
            }
        }
        // A view already tracking this state is replaced, so each tracker has one visible view at
        // a time.
        if (visibleViews.containsValue(tracker))
        {
            visibleViews.values().remove(tracker);
        }
        visibleViews.put(view, tracker);

        // Starts polling even before the next draw, since the new view may already be on screen.
        this.schedulePoll();
    }

    /**
     * Returns true only when the view exists and its observer is alive; the focus listener is
     * added only on API 18 and above.
     */
    private static boolean registerListeners(@Nullable View view,
                                             @Nullable ViewTreeObserver.OnPreDrawListener preDrawListener,
                                             @Nullable ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener)
    {
        boolean success = false;
        if (view != null)
        {
            ViewTreeObserver vto = view.getViewTreeObserver();
            if (vto.isAlive())
            {
                if (preDrawListener != null)
                {
                    vto.addOnPreDrawListener(preDrawListener);

                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && windowFocusListener != null)
                {
                    vto.addOnWindowFocusChangeListener(windowFocusListener);

                }
                success = true;
            }
        }
        return success;
    }

    private static boolean unregisterListeners(@Nullable View view,
                                               @Nullable ViewTreeObserver.OnPreDrawListener preDrawListener,
                                               @Nullable ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener)
    {
        boolean success = false;
        // After clear sets preDrawListener to null, this method removes nothing and returns false.
        if (view != null && preDrawListener != null)
        {
            ViewTreeObserver vto = view.getViewTreeObserver();
            if (vto.isAlive())
            {
                vto.removeOnPreDrawListener(preDrawListener);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    vto.removeOnWindowFocusChangeListener(windowFocusListener);
                }
                success = true;
            }
        }
        return success;
    }

    @Nullable
    private Context getRootContext()
    {
        View rootView = this.rootView.get();
        if (rootView != null)
        {
            return rootView.getContext();
        }
        else
        {
            return null;
        }
    }

    /**
     * Does nothing when a poll is already pending or no view is visible; the 200 ms delay limits
     * checks to about five per second.
     */
    private void schedulePoll()
    {
        if (!this.pollScheduled && !visibleViews.isEmpty())
        {
            this.pollScheduled = true;
            this.handler.postDelayed(pollTask, 200);
        }
    }

    public void clear()
    {
        unregisterListeners(rootView.get(), preDrawListener, windowFocusListener);
        preDrawListener = null;
        windowFocusListener = null;

        Context context = getRootContext();
        // Iterates over a copy because removeTracker removes entries from trackers during the
        // loop.
        for (AdImpressionState trackerImp : new ArrayList<>(trackers.values()))
        {
            this.removeTracker(context, trackerImp);
        }
        trackers.clear();
        visibleViews.clear();
        pendingViews.clear();
    }

    public void stopTracking(@NonNull Advertisement ad)
    {
        AdImpressionState tracker = trackers.get(ad);
        if (tracker != null)
        {
            Context context = getRootContext();
            removeTracker(context, tracker);
        }
    }

    public void startTracking(@NonNull final Advertisement ad, @NonNull final View view)
    {
        // Defaults: 1,000 ms of at least 50% visibility.
        startTrackingWithThresholds(ad, view, 1000, 50);
    }

    public void startTrackingWithThresholds(@NonNull final Advertisement ad, @NonNull final View view, int minDuration, int minVisiblePercent)
    {
        // Skips the call when this view already tracks the same ad. For a known ad the existing
        // state is reused, so the thresholds passed the first time stay in effect.
        if (!visibleViews.containsKey(view) || !visibleViews.get(view).getAd().equals(ad))
        {
            AdImpressionState trackerImp = trackers.get(ad);
            if (trackerImp == null)
            {
                trackerImp = new AdImpressionState(ad, minDuration, minVisiblePercent);
                trackers.put(ad, trackerImp);
            }

            if (ViewUtils.isAttachedToWindow(view))
            {
                attachTracker(view, trackerImp);
            }
            else
            {
                pendingViews.put(view, trackerImp);
                view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
                {
                    @Override
                    public void onViewAttachedToWindow(View v)
                    {
                        try
                        {
                            // One-shot: the listener removes itself on the first attach.
                            v.removeOnAttachStateChangeListener(this);
                            // Null here means stopTracking or clear already dropped this view, so
                            // nothing is attached.
                            AdImpressionState tracker = pendingViews.remove(view);
                            if (tracker != null)
                            {
                                attachTracker(view, tracker);
                            }
                        }
                        catch (Throwable e)
                        {
                            ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.ADS, true);
                        }
                    }

                    @Override
                    public void onViewDetachedFromWindow(View v)
                    {
                    }
                });
            }
        }
    }

    class PollTask implements Runnable
    {
        /**
         * Returns true while the view is visible but its impression is not yet started, so polling
         * goes on without new draws. With 1,000 ms and polls about 200 ms apart, the first visible
         * poll only starts the clock, and roughly five later ones reach the threshold.
         */
        private boolean processView(@Nullable View view, @Nullable AdImpressionState tracker)
        {
            boolean repoll = false;
            if (view != null && tracker != null)
            {
                if (visibilityChecker.isVisibleEnough(view, tracker.getMinVisiblePercent()))
                {
                    tracker.resume();
                    if (!tracker.isStarted())
                    {
                        if (visibilityChecker.hasEnoughDuration(tracker.getElapsedTime(), tracker.getMinDuration()))
                        {
                            tracker.start(view.getContext());
                        }
                        else
                        {
                            repoll = true;
                        }
                    }
                }
                else
                {
                    tracker.pause();
                }
            }
            return repoll;
        }

        @Override
        public void run()
        {
            try
            {
                pollScheduled = false;
                boolean repoll = false;
                Set<Map.Entry<View, AdImpressionState>> entries = visibleViews.entrySet();
                for (Map.Entry<View, AdImpressionState> entry : entries)
                {
                    // The call comes before the OR so every entry is processed even after one
                    // already asked for a repoll.
                    repoll = processView(entry.getKey(), entry.getValue()) || repoll;
                }
                if (repoll)
                {
                    schedulePoll();
                }
            }
            catch (Throwable e)
            {
                ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.ADS, true);
            }
        }
    }

}
