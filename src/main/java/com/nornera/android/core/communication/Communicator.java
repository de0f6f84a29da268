/*
 * Runs RequestTask objects through TaskScheduler, synchronously or asynchronously, each wrapped in
 * a RequestHandle. The handle tracks the request's state and holds the active response handler so
 * it can be cancelled. Every path goes through executeRequest, which authenticates through the
 * request's child task when there is no access token or the server answers 401, retries, parses
 * the body and throws on failure. toNorneRaException maps errors of any kind to NorneRaException.
 * The asynchronous paths use finishIfActive, so a listener hears at most one outcome and none
 * after cancellation.
 */
package com.nornera.android.core.communication;

import android.content.Context;

import com.nornera.android.private_.AuthenticationTask;
import com.nornera.android.private_.BaseResponseHandlerFactory;
import com.nornera.android.private_.CommonUtils;
import com.nornera.android.private_.HttpRequest;
import com.nornera.android.private_.HttpResponse;
import com.nornera.android.private_.RequestTask;
import com.nornera.android.private_.RequestTimeoutException;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

/**
 * Static utility class to facilitate network communication between different
 * components.
 */
public final class Communicator {

    /**
     * Returns an AuthenticationTask for the given context and credentials, typed as a
     * RequestCallback that yields the token JSON.
     */
    public static RequestCallback<JSONObject> createAuthTask(Context ctx, OAuthCredentials creds) {
        return new AuthenticationTask(ctx, creds);
    }

    /**
     * Sends a request asynchronously and notifies the listener with the result.
     * Without a timeout the request may wait indefinitely for a response.
     *
     * @param request the original request we want to post.
     */
    public static <T> RequestHandle<T> sendRequest(final RequestTask<T> request, ResultListener<T> listener) {
        return sendRequestAsync(request, listener, 0, false);
    }

    /**
     * Sends a request asynchronously. The listener gets a timeout error
     * if no result arrives within the given time.
     *
     * @param request the original request we want to post.
     */
    public static <T> RequestHandle<T> sendRequestWithTimeout(final RequestTask<T> request, ResultListener<T> listener, long timeoutMs) {
        return sendRequestAsync(request, listener, timeoutMs, false);
    }

    public static <T> RequestHandle<T> sendRequestWithTimeoutUnit(final RequestTask<T> request, ResultListener<T> listener, long timeoutMs, TimeUnit unit) {
        // Converts the timeout to milliseconds: for example, 5 SECONDS becomes 5000, while a value
        // already in MILLISECONDS passes unchanged.
        return sendRequestWithTimeout(request, listener,
                unit == TimeUnit.MILLISECONDS ? timeoutMs : unit.toMillis(timeoutMs));
    }

    /**
     * Sends a request to the network. Does not wait until result.
     *
     * @param request the original request we want to post.
     */
    public static <T> RequestHandle<T> sendRequestAsync(final RequestTask<T> request, final ResultListener<T> listener,
                                                 final long timeoutMillis, final boolean isBackground) {

        // The handle is created before submission so that the worker, the timeout watcher and the
        // caller all share one state object.
        final RequestHandle<T> handle = new RequestHandle<T>(request);
        try {
            final Future<T> future = TaskScheduler.submit(new Callable<T>() {
                @Override
                public T call() throws Exception {
                    T result = null;
                    NorneRaException exception = null;
                    try {
                        result = executeRequest(handle);
                    } catch (NorneRaException e) {
                        exception = toNorneRaException(e);
                    }

                    // With no timeout, the worker notifies the listener itself. With a timeout, it
                    // leaves that to the watcher below. finishIfActive skips the notification if
                    // the handle was already canceled or finished.
                    if (timeoutMillis == 0 && handle.finishIfActive() && listener != null) {
                        if (exception == null) {
                            listener.onSuccess(result);
                        } else {
                            listener.onError(exception);
                        }
                    }

                    // Rethrowing makes the future fail, so a watcher calling get receives an
                    // ExecutionException, which toNorneRaException unwraps back to this same
                    // exception.
                    if (exception != null) {
                        throw exception;
                    }
                    return result;
                }
            }, isBackground);

            handle.setFuture(future);

            // The watcher waits on the future for at most timeoutMillis. Past the deadline, get
            // throws TimeoutException, which reaches the listener as RequestTimeoutException, and
            // finish cancels any response handler still in progress.
            if (timeoutMillis > 0) {
                TaskScheduler.submit(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            T result = future.get(timeoutMillis, TimeUnit.MILLISECONDS);
                            if (handle.finishIfActive() && listener != null) {
                                listener.onSuccess(result);
                            }
                        } catch (Throwable e) {
                            if (handle.finishIfActive() && listener != null) {
                                listener.onError(toNorneRaException(e));
                            }
                        }
                    }
                });
            }
        } catch (Throwable e) {
            // Submission failures, such as the pool rejecting the task, are reported here as
            // errors.
            if (handle.finishIfActive() && listener != null) {
                listener.onError(toNorneRaException(e));
            }
        }

        return handle;
    }

    public static <T> T executeSync(final RequestTask<T> request) throws NorneRaException {
        return executeSyncWithTimeout(request, 0);
    }

    public static <T> T executeSyncWithTimeout(final RequestTask<T> request, final long timeoutMillis) throws NorneRaException {
        final RequestHandle<T> handle = new RequestHandle<T>(request);
        final Callable<T> callable = new Callable<T>() {
            @Override
            public T call() throws Exception {
                return executeRequest(handle);
            }
        };
        try {
            // A zero timeout runs the request on the calling thread. Any other value runs it on
            // the scheduler and blocks for up to that many milliseconds.
            T result = timeoutMillis == 0 ? callable.call() :
                    TaskScheduler.submit(callable).get(timeoutMillis, TimeUnit.MILLISECONDS);
            handle.finish();
            return result;
        } catch (Throwable e) {
            // finish runs on failure too, so a response handler still in progress, for example
            // after a timeout, is cancelled.
            handle.finish();
            throw toNorneRaException(e);
        }
    }

    /**
     * Executes a request, authenticating first and retrying when needed.
     */
    private static <T> T executeRequest(final RequestHandle<T> requestHandle) throws NorneRaException {
        try {
            // markRunning does not overwrite CANCELED, so a handle canceled earlier keeps that
            // state.
            requestHandle.markRunning();

            RequestCallback<?> child = requestHandle.getRequest().getChildTask();
            if (requestHandle.getRequest().isExecutable()) {
                // Without an access token yet, the child task's authentication runs first and the
                // whole request is then run again.
                OAuthCredentials creds = requestHandle.getRequest().getChildTask().getAuthentication();
                if (creds != null && CommonUtils.isEmpty(creds.getAccessToken())) {
                    authenticateAndRetry(child, requestHandle);
                    return executeRequest(requestHandle);
                }
            }

            // The HTTP request is built only after any authentication has run, so addAccessToken
            // attaches the token just obtained.
            HttpRequest createdRequest = requestHandle.getRequest().createRequest();
            if (child != null) {
                child.addAccessToken(createdRequest);
            }
            // Storing the response handler on the handle lets cancel and finish abort this call
            // while performRequest is in progress.
            requestHandle.setCanceller(BaseResponseHandlerFactory.createResponseHandler(
                createdRequest, requestHandle.getRequest().getErrorHandler()));

            HttpResponse response = requestHandle.getCanceller().performRequest();

            T parsedResponse;
            // An unauthorized response triggers authentication and one retry while the request is
            // still executable; authenticating deactivates it, so a second 401 is thrown.
            if (response.isUnauthorized() && child != null && requestHandle.getRequest().isExecutable()) {
                authenticateAndRetry(child, requestHandle);
                parsedResponse = executeRequest(requestHandle);
            } else {
                if (response.isSuccessful()) {
                    try {
                        parsedResponse = requestHandle.getRequest().parseResponse(response.getBody());
                    } catch (Throwable e) {
                        // A body that fails to parse is dropped from the cache and recorded on the
                        // response as a NotFoundException.
                        requestHandle.getCanceller().clearCachedResponse();
                        response.setException(new NotFoundException(e));
                        parsedResponse = null;
                    }
                } else {
                    parsedResponse = null;
                }

                if (!response.isSuccessful()) {
                    throw response.getException();
                }
            }

            return parsedResponse;
        } catch (NorneRaException e) {
            throw e;
        } catch (Throwable throwable) {
            // Every non-library exception is wrapped, so callers only see NorneRaException.
            throw new NotFoundException(throwable);
        }
    }

    public static <T> void authenticateAndRetry(RequestCallback<T> authTask,
                                                 RequestHandle<?> requestHandle) throws NorneRaException {

        // The auth task reports errors through the same handler as the request it authenticates.
        authTask.setErrorHandler(requestHandle.getRequest().getErrorHandler());

        // The auth task gets its own handle, so its state and response handler are tracked apart
        // from those of the original request.
        RequestHandle<T> handle = new RequestHandle<T>(authTask);
        T result = executeRequest(handle);
        // The original request is deactivated only after authentication returns. If authentication
        // throws, the exception propagates and onSuccess is not called.
        requestHandle.getRequest().deactivate();

        authTask.onSuccess(result);
    }

    /**
     * Executes a request on a background thread.
     *
     * @param request to be submitted on the background.
     */
    public static <T> RequestHandle<T> sendRequestInBackground(RequestTask<T> request, ResultListener<T> listener) {
        return sendRequestAsync(request, listener, 0, true);
    }

    private static NorneRaException toNorneRaException(Throwable t) {
        // Checks run in order: pool rejection, then timeout or interruption, then a
        // NorneRaException returned as is, then an ExecutionException unwrapped to its cause. For
        // example, an ExecutionException caused by an IOException becomes a NotFoundException
        // wrapping that IOException.
        if (t instanceof RejectedExecutionException) {
            // pool rejected request
            return new NorneRaException("Communication ThreadPool rejected request", t);
        } else if (t instanceof TimeoutException | t instanceof InterruptedException) {
            // java executor timed out or got interrupted
            return new RequestTimeoutException("Request reached timeout");
        } else if (t instanceof NorneRaException) {
            return (NorneRaException) t;
        } else if (t instanceof ExecutionException) {
            // request-related exception
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            return cause instanceof NorneRaException ? (NorneRaException) cause :
                    new NotFoundException(cause); // Throwable to NorneRaException
        } else {
            // Throwable to NorneRaException
            return new NotFoundException(t);
        }
    }
}
