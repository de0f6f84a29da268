package com.nornera.android.private_;

/**
 * Life cycle of a request and of the handler that performs it.
 */
public enum RequestState
{
    INACTIVE, RUNNING, FINISHED, CANCELED
}
