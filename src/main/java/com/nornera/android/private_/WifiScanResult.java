/*
 * Copies Android Wi-Fi scan results into immutable objects and turns lists of them into JSON.
 * fromScanResults wraps each platform result, keeping the list order. The constructor copies the
 * radio fields and turns the boot-relative scan time into wall-clock milliseconds, or leaves it
 * null below API 17. toJSONArray sends only the BSSID and signal level of each result.
 */
package com.nornera.android.private_;

import android.os.Build;
import android.os.SystemClock;

import com.nornera.android.models.exceptions.InvalidMappingException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A copy of one Android Wi-Fi scan result, with the time it was seen in wall-clock milliseconds.
 */
public class WifiScanResult
{
    private final String bssid;
    private final String ssid;
    private final String capabilities;
    private final int frequency;
    private final int level;
    /**
     * Boxed so it can be null when the platform gives no usable scan time; hasTimestamp tests
     * this.
     */
    private final Long timestamp;

    /**
     * The scan's age is elapsedRealtime minus the platform timestamp divided by 1000, and that age
     * is taken off the wall clock: with the clock at 1,000,000 ms, 50,000 ms since boot and a
     * timestamp of 45,000,000 µs, the age is 5,000 ms and the stored time is 995,000.
     */
    public WifiScanResult(android.net.wifi.ScanResult result)
    {
        this.bssid = result.BSSID;
        this.ssid = result.SSID;
        this.capabilities = result.capabilities;
        this.frequency = result.frequency;
        this.level = result.level;
        // The platform stamps results in microseconds since boot from API 17 on.
        this.timestamp = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? System.currentTimeMillis() - (SystemClock.elapsedRealtime() - result.timestamp / 1000) : null;
    }

    public static List<WifiScanResult> fromScanResults(List<android.net.wifi.ScanResult> results)
    {
        // Sized to the input so the list never has to grow.
        List<WifiScanResult> list = new ArrayList<WifiScanResult>(results.size());
        for (android.net.wifi.ScanResult result : results)
        {
            list.add(new WifiScanResult(result));
        }
        return list;
    }

    public static JSONArray toJSONArray(List<WifiScanResult> results) throws InvalidMappingException
    {
        JSONArray array = new JSONArray();
        try
        {
            for (WifiScanResult result : results)
            {
                // org.json drops a key whose value is null, so a result without a BSSID yields an
                // object holding only level.
                array.put(new JSONObject().put("bssid", result.bssid).put("level", result.level));
            }
        }
        catch (JSONException e)
        {
            // One JSON error aborts the whole array rather than skipping that result.
            throw new InvalidMappingException("Invalid WifiScanResult json mapping", e);
        }
        return array;
    }

    public String getBssid()
    {
        return bssid;
    }

    public String getSsid()
    {
        return ssid;
    }

    public String getCapabilities()
    {
        return capabilities;
    }

    public int getFrequency()
    {
        return frequency;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean hasTimestamp()
    {
        return timestamp != null;
    }

    public Long getTimestamp()
    {
        return timestamp;
    }
}
