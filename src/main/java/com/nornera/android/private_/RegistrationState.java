package com.nornera.android.private_;

/**
 * Where the registration of an ad impression stands.
 */
public enum RegistrationState
{
    /**
     * The registration states of an ad impression, with FAILURE as a state of its own.
     */
    UNREGISTERED, REGISTERING, REGISTERED, FAILURE
}
