/*
 * Checked exception for request errors that can carry the JSON response as extras. The extras
 * field is transient, so it is not kept through Java serialization. Static helpers format any
 * Throwable and decide whether an error counts as unhandled.
 */
package com.nornera.android.resources.exception;

import org.json.JSONObject;

public class NorneRaException
        extends Exception
{

    private static final long serialVersionUID = 7852792954976249038L;

    private transient JSONObject extras;

    public NorneRaException()
    {
        super();
    }

    public NorneRaException(String message)
    {
        super(message);
    }

    public NorneRaException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Prefers the message and recurses into the cause only when the message is null. An
     * IOException("timeout") wrapped in a message-less Exception gives "Exception: Cause:
     * IOException: timeout". A null error yields "null" from the string concatenation.
     */
    public static String getFormattedMessage(Throwable error)
    {
        String raw = "" + error;
        if (error != null) {
            String message = error.getMessage();
            Throwable cause = error.getCause();
            if (message != null) {
                return error.getClass().getSimpleName() + ": " + message;
            } else if (cause != null) {
                return error.getClass().getSimpleName() + ": Cause: " + getFormattedMessage(cause);
            } else {
                return raw;
            }
        }
        return raw;
    }

    /**
     * Null is not an instance of either type, so a null error counts as unhandled, as does any
     * NotFoundException.
     */
    public static boolean isUnhandledError(Throwable error)
    {
        return (error instanceof NotFoundException) || !(error instanceof NorneRaException);
    }

    public JSONObject getExtras()
    {
        return extras;
    }

    public String getFormattedMessage()
    {
        return getFormattedMessage(this);
    }

    public void setExtras(JSONObject extras)
    {
        this.extras = extras;
    }
}
