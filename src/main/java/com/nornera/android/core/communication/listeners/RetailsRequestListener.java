package com.nornera.android.core.communication.listeners;

import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.models.Retail;

import java.util.List;

/**
 * Receives the retails asked for with NorneRa.requestRetails, on the main thread.
 */
public interface RetailsRequestListener {

    /**
     * Called on the main thread, so the app can update its views directly.
     */
    void onRequestFinished(List<Retail> retails);

    /**
     * Errors arrive as the public NorneRaAPIException, not the internal type.
     */
    void onRequestFailed(NorneRaAPIException exception);
}
