/*
 * Captures one wifi scan as a timestamp and an array of WifiAccessPoint entries sorted by MAC, and
 * turns it into a LocationProtos.WifiScan message.
 */
package com.nornera.android.private_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WifiScanSnapshot
{
    private final long scanTimestamp;
    private final WifiAccessPoint[] entries;

    public WifiScanSnapshot(long scanTimestamp, WifiAccessPoint[] entries)
    {
        this.scanTimestamp = scanTimestamp;
        // The array passed in is stored itself, not copied.
        this.entries = entries;
    }

    public static WifiScanSnapshot fromScanResults(List<WifiScanResult> scanResults, long scanTimestamp)
    {
        WifiAccessPoint[] entries = new WifiAccessPoint[scanResults.size()];
        int i = 0;
        for (WifiScanResult wifiScanResult : scanResults)
        {
            entries[i++] = WifiAccessPoint.fromScanResult(wifiScanResult);
        }
        // Sorts with WifiAccessPoint.compareTo by ascending MAC, so signals reach the proto in MAC
        // order whatever order the scan listed them in.
        Arrays.sort(entries);
        return new WifiScanSnapshot(scanTimestamp, entries);
    }

    public LocationProtos.WifiScan toProto()
    {
        // Sized to the entry count, since each access point becomes exactly one signal.
        List<LocationProtos.WifiSignal> scanEntries = new ArrayList<LocationProtos.WifiSignal>(entries.length);
        for (WifiAccessPoint access : entries)
        {
            scanEntries.add(access.toProto());
        }

        return LocationProtos.WifiScan.newBuilder()
                .setTimestamp(scanTimestamp)
                .addAllSignals(scanEntries)
                .build();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("WifiScan with " + entries.length + " apps in " + scanTimestamp + " ms:\n");
        for (WifiAccessPoint ap : entries)
        {
            builder.append(ap.toString());
            builder.append('\n');
        }
        return builder.toString();
    }
}
