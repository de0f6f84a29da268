package com.nornera.android.maps;

import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.models.Retail;
import com.nornera.android.models.RetailMap;

import java.util.List;

/**
 * Follows an IndoorMapView while it loads a retail and its floors; called on the main thread.
 */
public interface MapViewLoadListener
{
    /**
     * The retail's maps, sorted by floor, are known: a floor can be shown now.
     */
    void onRetailLoadFinished(Retail retail, List<RetailMap> maps);

    /**
     * A single floor's map has finished loading.
     */
    void onRetailMapLoadFinished(RetailMap map);

    /**
     * Carries the failure of a retail or floor load.
     */
    void onLoadError(NorneRaAPIException e);
}
