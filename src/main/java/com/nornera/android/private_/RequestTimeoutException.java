/*
 * NetworkException subtype that createErrorFromResponse uses for connect and socket timeouts.
 */
package com.nornera.android.private_;

public class RequestTimeoutException extends NetworkException
{
    public RequestTimeoutException()
    {
        super();
    }

    public RequestTimeoutException(String message, String url, Throwable throwable)
    {
        // The three-argument form appends " at url " and the URL to the message, and keeps the
        // original timeout as the cause.
        super(message, url, throwable);
    }

    public RequestTimeoutException(String message)
    {
        super(message);
    }
}
