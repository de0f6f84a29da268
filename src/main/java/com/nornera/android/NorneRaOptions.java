package com.nornera.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.nornera.android.private_.CommonUtils;
import com.nornera.android.private_.PreferencesCompat;
import com.nornera.android.profile.DeepLinkResolver;

/**
 * This class is used to define parameters for the API (such as API keys,
 * development devices, image caching settings and verbosity).
 */
@SuppressLint("CommitPrefEdits")
public final class NorneRaOptions {

	/**
	 * 10485760 bytes = 10 × 1024 × 1024.
	 */
	private static final long CACHE_SIZE_DEFAULT = 10485760L; // 10MB

	/**
	 * These preference file and key names are persisted on the device. Renaming them would lose
	 * stored values.
	 */
	private static final String PREFS_NAME = "in.ubee.api.UbeeOptios";

	private static final String PREFS_MAPS_KEY = "in.ubee.api.UbeeOptios#MAPS_KEY";
	private static final String PREFS_MAPS_SECRET = "in.ubee.api.UbeeOptios#MAPS_SECRET";
	private static final String PREFS_ADS_KEY = "in.ubee.api.UbeeOptios#ADS_KEY";
	private static final String PREFS_LOGS_ENABLED = "in.ubee.api.UbeeOptios#LOGS_ENABLED";
	private static final String PREFS_DEVELOPMENT_ENABLED = "in.ubee.api.UbeeOptios#DEVELOPMENT";
	private static final String PREFS_CACHE_SIZE = "in.ubee.api.UbeeOptios#CACHE_SIZE";

	private static NorneRaOptions sInstance;

	private final Context mContext;

	/**
	 * The application context is kept so the singleton does not hold an Activity. With reset set,
	 * all stored options are wiped asynchronously.
	 */
	private NorneRaOptions(Context context, boolean reset) {
		mContext = context.getApplicationContext();
		if (reset) PreferencesCompat.apply(getPrefs().edit().clear());
	}

	private boolean getBoolean(String key, boolean defValue) {
		return getPrefs().getBoolean(key, defValue);
	}

	/**
	 * Gets the singleton instance of this class. If there is no instance, a new one is created.
	 *
	 * @param context an application Context object
	 * @return the instance of this class
	 */
	public static synchronized NorneRaOptions getInstance(Context context) {
		if (sInstance == null) sInstance = new NorneRaOptions(context, false);
		return sInstance;
	}

	private long getLong(String key, long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	private SharedPreferences getPrefs() {
		return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private String getString(String key, String defValue) {
		return getPrefs().getString(key, defValue);
	}

	/**
	 * Creates a new instance of this Class, cleaning all persistent preferences
	 * @param context an application Context object
	 * @return an NorneRaOptions instance
	 */
	public static synchronized NorneRaOptions newInstance(Context context) {
		// Replaces the singleton and clears every stored option.
		sInstance = new NorneRaOptions(context, true);
		return sInstance;
	}

	private void put(String key, long value) {
		PreferencesCompat.apply(getPrefs().edit().putLong(key, value));
	}

	private void put(String key, String value) {
		PreferencesCompat.apply(getPrefs().edit().putString(key, value));
	}

	private void put(String key, boolean value) {
		PreferencesCompat.apply(getPrefs().edit().putBoolean(key, value));
	}

	/**
	 * Clears all persistent values in the settings for this class
	 * @return true if persistent information was cleared, false if the operation failed
	 */
	public boolean clear() {
		// Unlike the setters, this commits synchronously and reports the result.
		return getPrefs().edit().clear().commit();
	}

	/**
	 * Returns the ad key used for this application
	 * @return an ad key
	 */
	public String getAdsKey() {
		return getString(PREFS_ADS_KEY, null);
	}

	/**
	 * Returns the maximum amount of storage space, in bytes, for caching data requested through the API
	 * @return a value in bytes
	 */
	public long getCacheSize() {
		return getLong(PREFS_CACHE_SIZE, CACHE_SIZE_DEFAULT);
	}

	/**
	 * Returns the maps key used for this application
	 * @return a maps key
	 */
	public String getMapsKey() {
		return getString(PREFS_MAPS_KEY, null);
	}

	/**
	 * Returns the maps secret used for this application
	 * @return a maps secret
	 */
	public String getMapsSecret() {
		return getString(PREFS_MAPS_SECRET, null);
	}

	/**
	 * Returns whether the SDK is running on a development environment
	 * <p>Production environment is the default</p>
	 */
	public boolean isDevelopmentEnvironment() {
        return getBoolean(PREFS_DEVELOPMENT_ENABLED, false);
    }

	/**
	 * Gets whether information is logged or not
	 *
	 * @return true if log information is enabled, false otherwise
	 */
	public boolean isLogEnabled() {
		return getBoolean(PREFS_LOGS_ENABLED, true);
	}

	/**
	 * Defines the ads key used for this application
	 *
	 * @param adsKey your personal ads key
	 */
	public void setAdsKey(String adsKey) {
		put(PREFS_ADS_KEY, adsKey);
	}

	/**
	 * Defines the maximum amount of storage space, in bytes, for caching data requested through the API
	 *
	 * @param value a value in bytes
	 */
	public void setCacheSize(long value) {
		put(PREFS_CACHE_SIZE, value);
	}

	/**
	 * Defines the development devices; on a listed device the environment is set to development
	 * @param devices A list of Android Device IDs
     */
	public void setDevelopmentDevices(String... devices) {
        // If the device id is empty, the stored development flag is left unchanged. Otherwise it
        // is overwritten, even to false when the list is null or has no match.
        String currentDevice = DeepLinkResolver.getDeviceId(mContext);
        boolean isDevelopmentDevice = false;

        if (!CommonUtils.isEmpty(currentDevice)) {
            if (devices != null) {
                for (String device : devices) {
                   if (currentDevice.equals(device)) {
                       isDevelopmentDevice = true;
                       break;
                   }
                }
            }
            PreferencesCompat.apply(getPrefs().edit().putBoolean(PREFS_DEVELOPMENT_ENABLED, isDevelopmentDevice));
        }
    }

	/**
	 * Defines whether the SDK is running on a development environment
	 * <p>Production environment is the default</p>
	 */
	@Deprecated
	public void setDevelopmentEnvironment(boolean developmentEnvironment) {
		put(PREFS_DEVELOPMENT_ENABLED, developmentEnvironment);
	}

	/**
	 * Defines whether information is logged or not
	 *
	 * @param enabled flag to indicate log is enabled
	 */
	public void setLogEnabled(boolean enabled) {
		put(PREFS_LOGS_ENABLED, enabled);
	}


	/**
	 * Defines the maps key used for this application
	 *
 	 * @param mapsKey your private maps key
	 * @param mapsSecret your private maps secret
	 */
	public void setMapsKey(String mapsKey, String mapsSecret) {
		// The key and the secret are written as two separate asynchronous edits.
		put(PREFS_MAPS_KEY, mapsKey);
		put(PREFS_MAPS_SECRET, mapsSecret);
	}
}
