package com.nornera.android.private_;

import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@link java.util.Locale} utils
 *
 */
public final class LocaleUtils
{
    /**
     * Generates a string with the format language-COUNTRY (only the language when no country is defined) to be used in JSONs
     * @param locale The {@link java.util.Locale}
     * @return The generated Locale String
     */
    public static String toLocaleString(Locale locale)
    {
        // Locale("en", "US") gives "en-US"; Locale("fr"), with no country, gives "fr".
        return locale.getLanguage() + (TextUtils.isEmpty(locale.getCountry()) ? "" : "-") + locale.getCountry();
    }

    /**
     * Generates a locale from a locale String
     * @param localeString The locale String to parse
     * @return The generated {@link java.util.Locale}
     */
    public static Locale parseLocale(String localeString)
    {
        // A null string throws here. Only the first hyphen splits, so "zh-Hant-TW" gives language
        // "zh" and country "Hant-TW".
        if(localeString.contains("-"))
        {
            String[] parts = localeString.split("-",2);
            return new Locale(parts[0],parts[1]);
        }
        else
        {
            return new Locale(localeString);
        }
    }

    public static void putLocale(Locale locale, JSONObject json) throws JSONException
    {
        // Overwrites any existing "locale" key.
        json.put("locale", toLocaleString(locale));
    }
}
