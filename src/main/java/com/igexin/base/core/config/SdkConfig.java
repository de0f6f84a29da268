package com.igexin.base.core.config;

/**
 * Static settings of the push connection. The push layer sets the server's host and port before
 * it connects.
 */
public final class SdkConfig {
    /**
     * Grace in ms added to every timeout alarm, so a reply that arrives right at its deadline still
     * counts.
     */
    public static long alarmExtraDelay = 3000L;
    /** The push server that ConnectTask connects to. */
    public static String socketHost;
    /**
     * Set together with socketHost before a connect. ConnectTask reads both at every connect.
     */
    public static int socketPort;

    private SdkConfig() {
    }
}
