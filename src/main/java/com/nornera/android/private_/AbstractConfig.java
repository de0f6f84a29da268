/*
 * Remote configuration models that are stored on the device and refreshed from the server once
 * their update interval has passed. The constructor loads defaults and then restores the stored
 * state. refresh fetches only when isExpired reports true, then parses the response over fresh
 * defaults, stamps the time and saves. clear zeroes the timestamp, so the next refresh fetches
 * again.
 */
package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.util.JsonModel.JsonField;
import com.nornera.android.models.util.PersistentModel;
import com.nornera.android.resources.exception.NorneRaException;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Base class for remote configuration classes.
 */
public abstract class AbstractConfig extends PersistentModel
{
    public static final String TAG = LogTagUtils.getTag(AbstractConfig.class);

    /**
     * 1 day = 86,400,000 ms; subclasses can reuse it when they reset their own defaults.
     */
    protected static final long DEFAULT_SELF_UPDATE_TIME = TimeUnit.DAYS.toMillis(1);

    @JsonField(key = "last_updating_timestamp")
    private long lastUpdateTimestamp;

    @JsonField(key = "self_update_time")
    protected long selfUpdateInterval = DEFAULT_SELF_UPDATE_TIME;

    protected AbstractConfig(Context context, int persistentModelVersion)
    {
        super(persistentModelVersion, true);
        // Defaults go in first, so a field that restore does not set keeps its default value.
        resetDefaults();
        restore(context);
    }

    public abstract RequestConfig getCommunicationConfig();

    /**
     * Returns true only when a fetch was made, parsed and saved; it returns false without any
     * network call while the config is fresh.
     */
    protected synchronized boolean refresh(Context context) throws NorneRaException
    {
        boolean success = false;

        if(isExpired())
        {
            JSONObject response = ImageRequestFactory.requestConfig(context, this);
            // Resetting before parsing makes a key missing from the response fall back to its
            // default instead of keeping the previous server value.
            resetDefaults();
            parseFromJSON(response);
            lastUpdateTimestamp = System.currentTimeMillis();
            save(context);
            success = true;
        }

        return success;
    }

    protected abstract void resetDefaults();

    protected boolean isExpired()
    {
        // With lastUpdateTimestamp 0 this is true at once; after an update at time T with the
        // one-day default, it turns true once now exceeds T + 86,400,000.
        return System.currentTimeMillis() > lastUpdateTimestamp + selfUpdateInterval;
    }

    @Override
    protected boolean clear(Context context)
    {
        boolean success = super.clear(context);
        if(success)
        {
            // Zero makes isExpired true, so the next refresh requests new values.
            lastUpdateTimestamp = 0;
            resetDefaults();
        }
        return success;
    }
}
