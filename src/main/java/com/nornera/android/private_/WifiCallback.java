package com.nornera.android.private_;

import java.util.List;

/**
 * Receives Wi-Fi scan results; the list is null when no results could be read.
 */
public interface WifiCallback extends Thread.UncaughtExceptionHandler
{
    /**
     * Implementations must also supply uncaughtException, which this interface inherits.
     */
    void onWifiResult(List<WifiScanResult> results, long timestamp);
}
