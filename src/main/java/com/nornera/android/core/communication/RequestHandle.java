package com.nornera.android.core.communication;

import com.nornera.android.private_.BaseResponseHandler;
import com.nornera.android.private_.RequestState;
import com.nornera.android.private_.RequestTask;

import java.util.concurrent.Future;

/**
 * Tracks the state of a request sent through {@link Communicator}
 * and allows canceling it.
 */
public final class RequestHandle<T> {

    private final RequestTask<T> request;
    private BaseResponseHandler canceller;
    private Future<T> future;
    private RequestState state;

    /**
     * Creates an handle for this request task.
     */
    RequestHandle(RequestTask<T> request) {
        this.request = request;
    }

    public synchronized void finish() {
        // A canceled state is kept; finish never overwrites it.
        if (this.state != RequestState.CANCELED) {
            this.state = RequestState.FINISHED;
        }
        // Stops an in-flight response handler so a finished request releases its connection.
        if (canceller != null && !canceller.isFinished()) {
            canceller.cancel();
        }
    }

    public synchronized void setCanceller(BaseResponseHandler canceller) {
        this.canceller = canceller;
    }

    public synchronized void setFuture(Future<T> future) {
        this.future = future;
    }

    /**
     * Is the request not finished yet or canceled?
     */
    public synchronized boolean isActive() {
        return state != RequestState.CANCELED && state != RequestState.FINISHED;
    }

    /**
     * Is the request canceled?
     */
    public synchronized boolean isCanceled() {
        return state == RequestState.CANCELED;
    }

    /**
     * Tries to finish request. Fails if it is already finished or canceled.
     *
     * @return true if we finished the request or false
     * if it was no longer active.
     */
    public synchronized boolean finishIfActive() {
        // Check and finish happen under one lock, so only one caller of several racing ones gets
        // true.
        boolean active = isActive();
        if (active) {
            finish();
        }
        return active;
    }

    public synchronized void markRunning() {
        // A request canceled before it starts stays canceled when the worker reaches it.
        if (this.state != RequestState.CANCELED) {
            this.state = RequestState.RUNNING;
        }
    }

    /**
     * Cancels the current request. Sets state as canceled and
     * calls off the request.
     */
    public void cancel() {
        synchronized (RequestHandle.this) {
            // Cancel wins over any other state and is never undone by finish or markRunning.
            this.state = RequestState.CANCELED;

            if (future != null) {
                // true interrupts the worker thread if the task is running.
                future.cancel(true);
            }

            if (canceller != null) {
                canceller.cancel();
            }

            synchronized (this) {
                // Wakes any thread waiting on this handle's monitor.
                notifyAll();
            }
        }
    }

    public RequestTask<T> getRequest() {
        return request;
    }

    public BaseResponseHandler getCanceller() {
        return canceller;
    }
}
