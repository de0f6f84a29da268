package com.nornera.android.core.communication.listeners;

import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.models.Category;

import java.util.List;

/**
 * Receives the ad categories asked for with NorneRa.requestAdsCategories, on the main thread.
 */
public interface CategoriesRequestListener {

    /**
     * Called on the main thread, so the app can update its views directly.
     */
    void onRequestFinished(List<Category> categories);

    /**
     * Errors arrive as the public NorneRaAPIException, not the internal type.
     */
    void onRequestFailed(NorneRaAPIException exception);
}
