package com.nornera.android.core.communication.listeners;

import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.models.RetailMap;

import java.util.List;

/**
 * Receives the maps (floors) of a retail asked for with NorneRa.requestMaps, on the main thread.
 */
public interface RetailMapsRequestListener {

    /**
     * Called on the main thread with the retail's floors.
     */
    void onRequestFinished(List<RetailMap> maps);

    /**
     * Errors arrive as the public NorneRaAPIException, not the internal type.
     */
    void onRequestFailed(NorneRaAPIException exception);
}
