/*
 * Generic layer over RequestTask that adds no behavior. It only passes on the optional
 * ErrorDispatcher.
 */
package com.nornera.android.private_;

import com.nornera.android.resources.exception.ErrorDispatcher;

public abstract class TypedRequestTask<T> extends RequestTask<T>
{
    public TypedRequestTask(ErrorDispatcher errorHandler)
    {
        super(errorHandler);
    }

    public TypedRequestTask()
    {
    }
}
