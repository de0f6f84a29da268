package com.nornera.android.private_;

/**
 * How hard the location service works: from scheduled updates only (POWER_SAVING) to continuous
 * fine updates. Also sent to the service as the registration type.
 */
public enum PowerMode
{
    /**
     * Sent to the service as the registration type, so keep the constants stable.
     */
    POWER_SAVING,
    COARSE,
    FINE,
    CROWDSOURCING
}
