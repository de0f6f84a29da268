/*
 * Reverse-geocodes a latitude/longitude into one Android Address by asking the platform Geocoder
 * for up to ten candidates and merging them. The first candidate is kept as the base, and each
 * later one fills only the fields still null in that base, in list order. The loop stops as soon
 * as ManifestValidator.hasAllValues accepts the nine merged fields. A null context, a failed
 * lookup or an empty candidate list gives null.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.Nullable;

import com.nornera.android.log.LogTagUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public final class AddressGeocoder
{
    private static final String TAG = LogTagUtils.getTag(AddressGeocoder.class);

    /**
     * Static context-less class. Always called statically.
     */
    private AddressGeocoder()
    {
    }

    /**
     * A utility method that returns an approximate address for the given point,
     * filling in the address fields from nearby points if necessary.
     */
    @Nullable
    public static Address reverseGeocode(Context context, double lat, double lon)
    {
        Address chosenAddress = null;
        // Without a context no Geocoder can be built, so the method returns null straight away.
        if (context != null)
        {
            Address previousAddress;
            // Stays null if the lookup throws, which makes the method return null.
            List<Address> addresses = null;
            // Attempt a reverse geocoding call
            try
            {
                // Built from the application context, with results requested for the English
                // locale.
                Geocoder geo = new Geocoder(context.getApplicationContext(), Locale.ENGLISH);
                // Asks for at most ten candidates near the point; an IOException or
                // NullPointerException thrown here leaves addresses null.
                addresses = geo.getFromLocation(lat, lon, 10);
            }
            catch (NullPointerException ignore)
            {
            }
            catch (IOException ignore)
            {

            }

            if (addresses != null)
            {
                // Try to obtain a complete address but if there's no
                // address with complete fields available, at least retrieve
                // a partial address from the list.
                previousAddress = null;
                // An empty list never enters the loop, so chosenAddress stays null.
                for (Address a : addresses)
                {
                    chosenAddress = a;
                    // Only the first candidate skips this block. From then on previousAddress is
                    // the base being filled in, and chosenAddress is set back to it below, so the
                    // base object itself is changed and returned.
                    if (previousAddress != null)
                    {
                        // Fill in empty fields from the current address
                        if (previousAddress.getCountryName() == null)
                        {
                            // Example: the base has no postal code and the second candidate has
                            // one, so the base takes it; a field already set in the base is never
                            // overwritten.
                            previousAddress.setCountryName(chosenAddress.getCountryName());
                        }
                        if (previousAddress.getCountryCode() == null)
                        {
                            previousAddress.setCountryCode(chosenAddress.getCountryCode());
                        }
                        if (previousAddress.getAdminArea() == null)
                        {
                            previousAddress.setAdminArea(chosenAddress.getAdminArea());
                        }
                        if (previousAddress.getSubAdminArea() == null)
                        {
                            previousAddress.setSubAdminArea(chosenAddress.getSubAdminArea());
                        }
                        if (previousAddress.getLocality() == null)
                        {
                            previousAddress.setLocality(chosenAddress.getLocality());
                        }
                        if (previousAddress.getSubLocality() == null)
                        {
                            previousAddress.setSubLocality(chosenAddress.getSubLocality());
                        }
                        if (previousAddress.getPostalCode() == null)
                        {
                            previousAddress.setPostalCode(chosenAddress.getPostalCode());
                        }
                        if (previousAddress.getThoroughfare() == null)
                        {
                            previousAddress.setThoroughfare(chosenAddress.getThoroughfare());
                        }
                        if (previousAddress.getSubThoroughfare() == null)
                        {
                            previousAddress.setSubThoroughfare(chosenAddress.getSubThoroughfare());
                        }
                        chosenAddress = previousAddress;
                    }

                    // Update previous address to current for next iteration
                    previousAddress = chosenAddress;
                    // Stops at the first point where all nine fields pass the check; otherwise the
                    // loop runs to the end and the partly filled base is returned.
                    if (chosenAddress != null && ManifestValidator.hasAllValues(chosenAddress.getCountryName(), chosenAddress.getCountryCode(), chosenAddress.getAdminArea(), chosenAddress.getSubAdminArea(), chosenAddress.getPostalCode(), chosenAddress.getThoroughfare(), chosenAddress.getSubThoroughfare(), chosenAddress.getLocality(), chosenAddress.getSubLocality())) {
                        break;
                    }
                }
            }
        }
        // Holds the merged first candidate, or null.
        return chosenAddress;
    }
}
