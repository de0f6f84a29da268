/*
 * Base for objects that run one HttpRequest and turn what went wrong into a NorneRaException
 * subtype. performRequest is left to subclasses. The createError helpers map a response or a
 * thrown exception to an error type. When there is a response, it wins over an exception. The
 * state field starts INACTIVE, and this class only ever moves it to CANCELED. Other helpers flag a
 * response whose content type does not match Accept, drop the request's disk-cache entry, and log
 * the request.
 */
package com.nornera.android.private_;

import android.util.Log;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.resources.exception.ErrorDispatcher;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs an HttpRequest, tracks its state and turns failures into NorneRaException subtypes.
 */
public abstract class BaseResponseHandler
{
    protected final ErrorDispatcher errorHandler;
    protected final HttpRequest request;
    protected RequestState state;
    static final String TAG = LogTagUtils.getTag(BaseResponseHandler.class.getSimpleName());

    public BaseResponseHandler(HttpRequest request, ErrorDispatcher errorHandler)
    {
        this.request = request;
        this.state = RequestState.INACTIVE;
        this.errorHandler = errorHandler;
    }

    public abstract HttpResponse performRequest();

    public NorneRaException createError(String url, HttpResponse response)
    {
        return createErrorFromResponse(url, response, null);
    }

    /**
     * For a response, a 401-style result becomes UnauthorizedException. Otherwise the
     * ErrorDispatcher may read an error from a JSON body, and failing that a NetworkException is
     * built from the status. For an exception, the error class is picked from its type. With
     * neither, a generic NetworkException is returned.
     */
    public NorneRaException createErrorFromResponse(String url, HttpResponse response, Throwable exception)
    {
        NorneRaException ex;
        if (response != null)
        {
            if (response.isUnauthorized())
            {
                ex = new UnauthorizedException("Unauthorized: " + response.getStatusCode());
            }
            else
            {
                // Without a dispatcher the body is never parsed, and the result is always the
                // status-based NetworkException.
                if (errorHandler != null)
                {
                    try
                    {
                        JSONObject bodyJson = parseJsonBody(response);
                        if (bodyJson != null)
                        {
                            ex = errorHandler.extractResponseError(bodyJson);
                            if (ex != null)
                            {
                                return ex;
                            }
                        }
                    }
                    catch (JSONException | IOException e)
                    {
                        // A body that claims to be JSON but cannot be parsed becomes a
                        // NetworkException that wraps the parse error, instead of the status
                        // error.
                        return new NetworkException(e, url);
                    }
                }
                // For example, status 404 with message "Not Found" gives "404 Not Found from url
                // …".
                ex = new NetworkException(response.getStatusMessage(), response.getStatusCode(), url);
            }
        }
        else if (exception != null)
        {
            // Both timeout types are IOException subclasses, so this test must come before the
            // IOException branch, or timeouts would turn into plain NetworkExceptions.
            if (exception instanceof ConnectTimeoutException || exception instanceof SocketTimeoutException)
            {
                ex = new RequestTimeoutException(NorneRaException.getFormattedMessage(exception), url, exception);
            }
            else if (exception instanceof NetworkUnavailableException)
            {
                // Already a NorneRaException, so it is returned as is and not wrapped again.
                ex = (NorneRaException) exception;
            }
            else if (exception instanceof IOException)
            {
                ex = new NetworkException(NorneRaException.getFormattedMessage(exception) + " at url "
                        + url, exception);
            }
            else
            {
                // Any non-IO failure, such as a runtime error while building the request, ends up
                // as NotFoundException.
                ex = new NotFoundException(NorneRaException.getFormattedMessage(exception), exception);
            }
        }
        else
        {
            ex = new NetworkException("An unexpected flow occurred. No HttpResponse nor error was received");
        }
        return ex;
    }

    public NorneRaException createErrorFromException(String url, Throwable exception)
    {
        return createErrorFromResponse(url, null, exception);
    }

    /**
     * Returns null when the body is empty or its content type does not contain application/json. A
     * non-null body is decoded as UTF-8, and malformed JSON throws JSONException.
     */
    protected JSONObject parseJsonBody(HttpResponse response) throws IOException, JSONException
    {
        // If have content, look for error
        JSONObject bodyJson = null;
        if (response.getBody() != null && response.getBody().length != 0)
        {
            String contentType = response.getContentType();
            if (contentType != null && contentType.contains("application/json"))
            {
                String bodyStr = new String(response.getBody(), "UTF-8");
                bodyJson = new JSONObject(bodyStr);
            }
        }
        return bodyJson;
    }

    public void clearCachedResponse()
    {
        // Only requests configured to cache have an entry to remove, and the entry is found by the
        // request's own cache key.
        if (request.getConfig().shouldCache())
        {
            DiskCache.getInstance(request.getContext()).remove(request.getCacheKey());
        }
    }


    public void cancel()
    {
        this.state = RequestState.CANCELED;
    }

    /**
     * Runs only when the request set an Accept header. A mismatch does not throw. It attaches a
     * NetworkException to the response, and the caller must check for it.
     */
    protected void checkContentType(HttpResponse response)
    {
        String receivedAccept = null;
        String expectedAccept = getRequest().getHeaders().get("Accept");
        if (expectedAccept != null)
        {
            receivedAccept = response.getContentType();
            if (!ContentTypeUtils.isCompatible(expectedAccept, receivedAccept))
            {
                String msg = "Incompatible data received. Expected '" + expectedAccept + "' but received '"
                        + receivedAccept + "'";
                response.setException(new NetworkException(msg, response.getUrl()));
            }
        }
    }

    public boolean isFinished()
    {
        return state == RequestState.FINISHED;
    }

    public boolean isCanceled()
    {
        return state == RequestState.CANCELED;
    }

    /**
     * Empty hook for subclasses.
     */
    public void onFinish()
    {
    }

    public HttpRequest getRequest()
    {
        return request;
    }

    protected void logRequest() throws UnsupportedEncodingException
    {
        Log.d(TAG, "Request " + request.getMethod() + " at " + request.getUrl());
        Log.d(TAG, "Request Headers: " + request.getHeaders());
        byte[] body = request.getBody();
        if (body != null)
        {
            // The body text is logged only when the request allows it. Otherwise only the size
            // appears.
            String logBody = request.isLoggingBody() ? "bytes, Content:  " + request.getBodyString() : "";
            Log.d(TAG, "Request Body: Size: " + body.length + logBody);
        }
    }
}
