/*
 * NetworkException subtype created when a response reports itself as unauthorized.
 */
package com.nornera.android.private_;

public class UnauthorizedException extends NetworkException
{

    public UnauthorizedException(String message)
    {
        super(message);
    }
}
