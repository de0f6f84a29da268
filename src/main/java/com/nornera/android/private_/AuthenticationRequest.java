package com.nornera.android.private_;

import android.content.Context;

/**
 * A token request: its body holds the app secret, so the body is never logged.
 */
public class AuthenticationRequest extends HttpRequest
{
    public AuthenticationRequest(Context context, RequestConfig config)
    {
        super(context, config);
    }

    /**
     * Keeps the body, which carries the app secret, out of any request log that checks this.
     */
    @Override
    public boolean isLoggingBody()
    {
        return false;
    }
}
