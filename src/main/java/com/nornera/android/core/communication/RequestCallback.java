package com.nornera.android.core.communication;

import com.nornera.android.private_.HttpRequest;
import com.nornera.android.private_.TypedRequestTask;

/**
 * Request task used to authenticate other requests. It receives the
 * created request and the parsed result, and provides the credentials.
 *
 * @param <T> The object to parse the response to.
 */
public abstract class RequestCallback<T> extends TypedRequestTask<T> {

    public abstract void onSuccess(T result);

    public abstract void addAccessToken(HttpRequest request);

    public abstract OAuthCredentials getAuthentication();
}
