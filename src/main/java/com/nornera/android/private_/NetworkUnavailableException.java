/*
 * NetworkException with the fixed message "Network unavailable" and no URL.
 * createErrorFromResponse passes it through unchanged.
 */
package com.nornera.android.private_;

public class NetworkUnavailableException extends NetworkException
{
    public NetworkUnavailableException()
    {
        super("Network unavailable");
    }
}
