/*
 * Identifies a wifi access point by its BSSID, packed into the low 48 bits of a long, together
 * with a signal level. Ordering, equality and hashing use only the MAC, so two readings of one
 * access point with different levels are equal. MacUtils converts between the colon-separated hex
 * text and the long.
 */
package com.nornera.android.private_;

import android.support.annotation.NonNull;

/**
 * A single entry of a {@link WifiScanSnapshot}.
 * <p/>
 * The MAC address is stored in a long. See {@link MacUtils} for the
 * conversion of MAC addresses to and from <code>long</code>.
 */
public class WifiAccessPoint implements Comparable
{
    private final long mac;
    private final int level;
    
    public WifiAccessPoint(String mac, int level)
    {
        this.mac = MacUtils.parseMac(mac);
        this.level = level;
    }

    public static WifiAccessPoint fromScanResult(WifiScanResult wifiScanResult)
    {
        return new WifiAccessPoint(wifiScanResult.getBssid(), wifiScanResult.getLevel());
    }
    
    public int compareMac(@NonNull WifiAccessPoint other)
    {
        // Both values fit in 48 bits, so the difference cannot overflow and its sign gives the
        // order.
        return Long.signum(mac - other.mac);
    }

    public LocationProtos.WifiSignal toProto()
    {
        return LocationProtos.WifiSignal.newBuilder()
                .setMac(mac)
                .setLevel(level)
                .build();
    }

    @Override
    public String toString()
    {
        return MacUtils.formatMac(mac) + " (" + level + ")";
    }

    @Override
    public int compareTo(Object o) {
        return compareMac((WifiAccessPoint) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        if (!(o instanceof WifiAccessPoint)) return false;
        WifiAccessPoint other = (WifiAccessPoint) o;
        return Long.signum(this.mac - other.mac) == 0;
    }

    @Override
    public int hashCode() {
        int PRIME = 31;
        int result = 1;
        // Folds the upper 32 bits into the lower; for a 48-bit MAC the upper word holds the first
        // two bytes.
        result = result * PRIME + (int)(mac ^ mac >>> 32);
        return result;
    }

    /**
     * Wifi access point MAC address functions.
     */
    public static class MacUtils
    {

        private static byte hexDigitValue(char ch)
        {
            if ('0' <= ch && ch <= '9')
            {
                return (byte) (ch - '0');
            }
            else if ('a' <= ch && ch <= 'f')
            {
                return (byte) (ch - 'a' + 10);
            }
            else if ('A' <= ch && ch <= 'F')
            {
                return (byte) (ch - 'A' + 10);
            }
            else
            {
                // Any non-hex character counts as 0.
                return 0;
            }
        }

        private static byte parseHexPair(char upper, char lower)
        {
            // Example: 'a','b' gives 10 << 4 | 11 = 171, which as a byte is -85.
            return (byte) ((hexDigitValue(upper) << 4) | hexDigitValue(lower));
        }   

        public static long parseMac(String str)
        {
            long mac = 0;
            // Shorter strings give 0. Characters at positions 0,1, 3,4 and so on up to 15,16 are
            // read, so a separator is expected at every third position.
            if (str.length() >= 6)
            {
                for (int i = 0; i < 6; i++)
                {
                    // The & 0xff removes the byte's sign, so -85 adds 171 rather than filling the
                    // long with ones; "0a:1b..." gives 0x0A after the first pair, then 0x0A1B.
                    mac = (mac << 8) | ((long)parseHexPair(str.charAt(i*3), str.charAt(i*3+1)) & 0xff);
                }
            }
            return mac;
        }   

        public static String formatMac(long mac)
        {
            StringBuilder builder = new StringBuilder();
            for (int i = 5; i >= 0; i--)
            {
                // i = 5 takes bits 40 to 47, the first byte, so bytes come out most significant
                // first, in uppercase hex.
                long b = (mac >> (i * 8)) & 0xff;
                builder.append(String.format("%02X", b));

                if (i != 0)
                {
                    builder.append(':');
                }
            }

            return builder.toString();
        }
    }
}
