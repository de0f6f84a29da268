package com.nornera.android.core.communication.listeners;

import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.models.MapSvgObject;

/**
 * Receives the map image asked for with NorneRa.requestMapImage, on the main thread.
 */
public interface RetailMapImageRequestListener {

    /**
     * Called on the main thread, so the map can be drawn directly.
     */
    void onRequestFinished(MapSvgObject map);

    /**
     * Errors arrive as the public NorneRaAPIException, not the internal type.
     */
    void onRequestFailed(NorneRaAPIException exception);
}
