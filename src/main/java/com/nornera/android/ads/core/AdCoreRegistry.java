package com.nornera.android.ads.core;

import com.nornera.android.private_.AdOverlayController;

/**
 * Hands the overlay of the interstitial being shown to the fragment of the SDK activity.
 */
public final class AdCoreRegistry
{
    private static final AdCoreRegistry instance = new AdCoreRegistry();

    /**
     * Null until an overlay is set; both accessors lock on this single instance, so a set on one
     * thread is seen by a get on another.
     */
    private AdOverlayController overlayController;

    public static AdCoreRegistry getInstance()
    {
        return instance;
    }

    public synchronized AdOverlayController getOverlayController()
    {
        return overlayController;
    }

    public synchronized void setOverlayController(AdOverlayController overlayController)
    {
        this.overlayController = overlayController;
    }
}
