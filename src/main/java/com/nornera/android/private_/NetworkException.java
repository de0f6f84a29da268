/*
 * Network-level NorneRaException that can carry the URL involved. The constructors build the
 * message in one of three ways: a plain message, the message plus " at url " and the URL, or a
 * formatted text that adds " from url " after a status code or an exception's message. A URL that
 * does not parse as a URI leaves the message without the URL part, but the url field is still set.
 */
package com.nornera.android.private_;

import android.util.Log;

import com.nornera.android.resources.exception.NorneRaException;

import java.net.URI;

public class NetworkException extends NorneRaException
{

    static final String TAG = NetworkException.class.getSimpleName();
    private String url;

    public NetworkException()
    {
    }

    /**
     * When the cause is itself a NetworkException, its URL is inherited, so wrapping keeps the
     * failing address.
     */
    public NetworkException(java.lang.String message, java.lang.Throwable cause)
    {
        super(message, cause);

        if (cause instanceof NetworkException)
        {
            this.url = ((NetworkException) cause).getUrl();
        }
    }

    public NetworkException(Exception exception, String url)
    {
        super(formatMessage(exception, url), exception);
        this.url = url;
    }

    public NetworkException(String message)
    {
        super(message);
    }

    public NetworkException(String message, String url)
    {
        super(message + " at url " + url);
        this.url = url;
    }

    public NetworkException(String message, String url, Throwable cause)
    {
        super(message + " at url " + url, cause);
        this.url = url;
    }

    /**
     * For example, statusCode 500, message "Server Error" and a valid url give "500 Server Error
     * from url " followed by the url. A URI parse failure is silently ignored.
     */
    private static String formatMessage(String message, int statusCode, String url)
    {
        String statusMsg = statusCode + " " + message;
        if (!CommonUtils.isEmpty(url))
        {
            try
            {
                URI uri = new URI(url);
                statusMsg += " from url " + uri;
            }
            catch (Exception ignored)
            {
            }
        }
        return statusMsg;
    }

    /**
     * Starts from NorneRaException.getFormattedMessage of the exception. A URI parse failure here
     * is logged when logging is enabled, and the message stays unchanged.
     */
    private static String formatMessage(Exception exception, String url)
    {

        String message = NorneRaException.getFormattedMessage(exception);
        if (!CommonUtils.isEmpty(url))
        {
            try
            {
                URI uri = new URI(url);
                message += " from url " + uri;
            }
            catch (Exception e)
            {
                if (LogConfig.isLoggingEnabled())
                {
                    Log.w(TAG, e);
                }
            }
        }
        return message;
    }

    public NetworkException(String message, int statusCode, String url)
    {
        super(formatMessage(message, statusCode, url));
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

}
