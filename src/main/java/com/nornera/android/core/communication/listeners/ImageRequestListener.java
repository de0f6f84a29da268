package com.nornera.android.core.communication.listeners;

import android.graphics.Bitmap;

import com.nornera.android.exception.NorneRaAPIException;

/**
 * Receives a retail's image or thumbnail asked for with NorneRa.requestRetailImage or
 * NorneRa.requestRetailImageThumbnail, on the main thread.
 */
public interface ImageRequestListener {

    /**
     * Called on the main thread, so the bitmap can be set on a view directly.
     */
    void onRequestFinished(Bitmap image);

    /**
     * Errors arrive as the public NorneRaAPIException, not the internal type.
     */
    void onRequestFailed(NorneRaAPIException exception);
}
