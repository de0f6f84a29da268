/*
 * Holds one wifi scan result with its scan timestamp. The BSSID is kept as a long made by
 * MacUtils.parseMac and is turned back into a colon-separated hex string for toProto and toString.
 */
package com.nornera.android.private_;

/**
 * A wifi scan result flattened together with the timestamp of its scan.
 * <p/>
 * The MAC address is stored in a long. See {@link WifiAccessPoint.MacUtils}
 * for the conversion of MAC addresses to and from <code>long</code>.
 */
public class ScanResultEntry
{
    private long macValue;
    private String ssid;
    private String capabilities;
    private int frequency;
    private long scanTimestamp;

    public ScanResultEntry(WifiScanResult wifiScanResult, long scanTimestamp)
    {
        setFromScan(wifiScanResult, scanTimestamp);
    }

    public WifiProtos.WifiScanEntry toProto()
    {
        // The proto carries the MAC as the text from getMacAddress, not as the raw long.
        return WifiProtos.WifiScanEntry.newBuilder()
                .setMac(getMacAddress())
                .setSsid(ssid)
                .setCapabilities(capabilities)
                .setFrequency(frequency)
                .setTimestamp(scanTimestamp)
                .build();
    }

    /**
     * Overwrites every field, so one instance can be refilled from a new scan through setFromScan
     * instead of building another.
     */
    public void setFields(long mac, String ssid, String capabilities, int frequency, long scanTimestamp)
    {
        this.macValue = mac;
        this.ssid = ssid;
        this.capabilities = capabilities;
        this.frequency = frequency;
        this.scanTimestamp = scanTimestamp;
    }

    public void setFromScan(WifiScanResult wifiScanResult, long scanTimestamp)
    {
        // The BSSID is parsed here, so getMacAddress later returns the formatted form: an input of
        // "0a:1b:2c:3d:4e:5f" comes back as "0A:1B:2C:3D:4E:5F".
        setFields(
                WifiAccessPoint.MacUtils.parseMac(wifiScanResult.getBssid()),
                wifiScanResult.getSsid(),
                wifiScanResult.getCapabilities(),
                wifiScanResult.getFrequency(),
                scanTimestamp
        );
    }

    public String getMacAddress()
    {
        return WifiAccessPoint.MacUtils.formatMac(macValue);
    }

    public long getMacValue()
    {
        return macValue;
    }

    public String getSsid()
    {
        return ssid;
    }

    @Override
    public String toString()
    {
        return getMacAddress() + ": " + getSsid();
    }
}
