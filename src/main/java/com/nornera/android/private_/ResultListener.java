/*
 * Callback with one method for a parsed response and one for a NorneRaException error.
 */
package com.nornera.android.private_;

import com.nornera.android.resources.exception.NorneRaException;

public interface ResultListener<G>
{

    public void onSuccess(G response);

    public void onError(NorneRaException error);
}
