/*
 * A handler fills this in as the request progresses, and callers read it afterwards. isSuccessful
 * combines the status range with the absence of an exception, and the status stays 0 until
 * setStatus is called.
 */
package com.nornera.android.private_;

import com.nornera.android.resources.exception.NorneRaException;

/**
 * Status, content type and body of a performed request, or the error it ended with. A response
 * with an error is never successful.
 */
public class HttpResponse
{
    private final String url;
    private int statusCode;
    private String statusMessage;
    private String contentType;
    private byte[] body;
    private NorneRaException exception;

    public HttpResponse(String url)
    {
        this.url = url;
    }

    public boolean isSuccessful()
    {
        // Example: a 200 with an exception set is not successful, and neither is a response that
        // was never given a status (code 0).
        return exception == null && statusCode >= 200 && statusCode < 300;
    }

    public boolean isUnauthorized()
    {
        // Only the status code is checked, so a 401 is reported even when an exception is also
        // set.
        return statusCode == 401;
    }

    public String getUrl()
    {
        return url;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public String getStatusMessage()
    {
        return statusMessage;
    }

    public void setStatus(int statusCode, String statusMessage)
    {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public byte[] getBody()
    {
        return body;
    }

    public void setBody(byte[] body)
    {
        this.body = body;
    }

    public NorneRaException getException()
    {
        return exception;
    }

    public void setException(NorneRaException exception)
    {
        this.exception = exception;
    }
}
