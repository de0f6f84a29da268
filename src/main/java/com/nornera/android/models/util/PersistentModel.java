package com.nornera.android.models.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.private_.LogConfig;

import org.json.JSONObject;

/**
 * A JSON model stored on the device under its unique name, with a version. Stored data of another
 * version is handed to onUpgrade or onDowngrade instead of being read back.
 */
public abstract class PersistentModel extends JsonModel
{
    private static final long serialVersionUID = -2806390325316232294L;

    private static final String logTag = LogTagUtils.getTag(PersistentModel.class);
    /**
     * All models share this one file, so each needs its own unique name. The version is kept under
     * the name plus "#version".
     */
    private static final String PREFS_NAME = "in.ubee.api.PersistentModel";

    private final int version;
    private final boolean synchronous;

    /**
     * @param version     the version of the stored form
     * @param synchronous whether save writes to storage before returning
     */
    public PersistentModel(int version, boolean synchronous)
    {
        this.version = version;
        this.synchronous = synchronous;
    }

    public PersistentModel(int version)
    {
        this(version, false);
    }

    public abstract String getUniqueName();

    protected abstract void onUpgrade(int storedVersion, String json);

    protected abstract void onDowngrade(int storedVersion, String json);

    private SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns false when nothing of this version was stored or it could not be read.
     */
    public boolean restore(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        String json = prefs.getString(getUniqueName(), null);
        if (json == null)
        {
            return false;
        }
        // Data stored without a version counts as the current version.
        int storedVersion = prefs.getInt(getUniqueName() + "#version", version);
        // Data of another version is not parsed. It stays stored until it is saved over or
        // cleared.
        if (storedVersion < version)
        {
            onUpgrade(storedVersion, json);
            return false;
        }
        if (storedVersion > version)
        {
            onDowngrade(storedVersion, json);
            return false;
        }
        // After a parse failure, fields before the bad key may already have changed.
        try
        {
            parseFromJSON(new JSONObject(json));
            return true;
        }
        catch (Exception e)
        {
            if (LogConfig.isLoggingEnabled()) Log.w(logTag, "Could not restore " + getUniqueName(), e);
            return false;
        }
    }

    public boolean save(Context context)
    {
        try
        {
            // Data and version go in one edit, so they are written together.
            SharedPreferences.Editor editor = getPrefs(context).edit()
                    .putString(getUniqueName(), parseToJSON().toString())
                    .putInt(getUniqueName() + "#version", version);
            if (synchronous)
            {
                // Commit blocks and reports the result. Apply returns true before the write lands.
                return editor.commit();
            }
            editor.apply();
            return true;
        }
        catch (Exception e)
        {
            if (LogConfig.isLoggingEnabled()) Log.w(logTag, "Could not save " + getUniqueName(), e);
            return false;
        }
    }

    protected boolean clear(Context context)
    {
        // Always written before returning, whatever synchronous says.
        return getPrefs(context).edit().remove(getUniqueName()).remove(getUniqueName() + "#version").commit();
    }
}
