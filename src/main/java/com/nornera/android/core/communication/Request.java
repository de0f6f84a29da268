/*
 * Gives callers a view of a RequestHandle. cancel ignores a null handle, while isCanceled and
 * isTerminated read the handle directly; terminated means finished or canceled.
 */
package com.nornera.android.core.communication;

public final class Request {

    private RequestHandle request;

    private Request(RequestHandle request) {
        this.request = request;
    }

    public static Request get(RequestHandle request) {
        return new Request(request);
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
    }

    public boolean isCanceled() {
        return request.isCanceled();
    }

    public boolean isTerminated() {
        return !request.isActive();
    }
}
