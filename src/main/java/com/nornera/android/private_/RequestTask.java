/*
 * Base for a single request. Subclasses build the HttpRequest in createRequest and turn response
 * bytes into a T in parseResponse. An optional ErrorDispatcher can be set at construction or
 * later. isExecutable needs the task to be active and getChildTask to return non-null. The base
 * getChildTask returns null, so only subclasses that override it can be executable. deactivate is
 * one-way in this class.
 */
package com.nornera.android.private_;

import com.nornera.android.core.communication.RequestCallback;
import com.nornera.android.resources.exception.ErrorDispatcher;

public abstract class RequestTask<T>
{
    private boolean active = true;
    private ErrorDispatcher errorHandler;

    public RequestTask(ErrorDispatcher errorHandler)
    {
        this();
        this.errorHandler = errorHandler;
    }

    public RequestTask()
    {
    }

    public abstract HttpRequest createRequest() throws Throwable;

    public void setErrorHandler(ErrorDispatcher errorHandler)
    {
        this.errorHandler = errorHandler;
    }

    public RequestCallback<?> getChildTask()
    {
        return null;
    }

    public abstract T parseResponse(byte[] bytes) throws Throwable;

    public final ErrorDispatcher getErrorHandler()
    {
        return errorHandler;
    }

    public boolean isExecutable()
    {
        return active && getChildTask() != null;
    }

    public void deactivate()
    {
        active = false;
    }
}
