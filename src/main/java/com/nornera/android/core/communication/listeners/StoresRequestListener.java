package com.nornera.android.core.communication.listeners;

import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.models.Store;

import java.util.List;

/**
 * Receives the stores of a retail asked for with NorneRa.requestStores, on the main thread.
 */
public interface StoresRequestListener {

    /**
     * Called on the main thread with the retail's stores.
     */
    void onRequestFinished(List<Store> stores);

    /**
     * Errors arrive as the public NorneRaAPIException, not the internal type.
     */
    void onRequestFailed(NorneRaAPIException exception);
}
