/*
 * Thrown by KinesisPutRecords when the record list is outside the accepted size before any request
 * is sent.
 */
package com.nornera.android.private_;

import com.nornera.android.resources.exception.NorneRaException;

public class InvalidRecordsException extends NorneRaException
{
    public InvalidRecordsException(String message)
    {
        super(message);
    }
}
