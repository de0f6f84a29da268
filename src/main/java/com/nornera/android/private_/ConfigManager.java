/*
 * Keeps one process-wide set of five remote configs at fixed array positions, built and restored
 * on first access. Typed getters cast by index. loadConfigs refreshes them all on a background
 * task when at least one is expired and no load is running. The listener receives a list in array
 * order, with null for each config whose refresh threw NorneRaException.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.support.annotation.Nullable;

import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;

import java.util.ArrayList;
import java.util.List;

public class ConfigManager
{
    private static volatile ConfigManager instance;
    private static final String TAG = LogTagUtils.getTag(ConfigManager.class);

    private BackgroundTask loadTask;

    /**
     * The order is fixed: 0 SDK, 1 location, 2 ads, 3 crowd sourcing, 4 analytics. The typed
     * getters below cast by these indices.
     */
    private AbstractConfig[] configs = new AbstractConfig[5];

    private ConfigManager(Context context)
    {
        configs[0] = new SdkConfig(context);
        configs[1] = new LocationConfig(context);
        configs[2] = new AdsConfig(context);
        configs[3] = new CrowdSourcingConfig(context);
        configs[4] = new AnalyticsConfig(context);
    }

    /**
     * Only the context from the first call is kept. The field is volatile, so the double-checked
     * lock never hands out a half-built instance.
     */
    protected static ConfigManager getInstance(Context context)
    {
        if(instance == null)
        {
            synchronized (ConfigManager.class)
            {
                if(instance == null)
                {
                    instance = new ConfigManager(context);
                }
            }
        }

        return instance;
    }

    /**
     * Returns true only when a new load task was started; it returns false when every config is
     * fresh or a load is still running.
     */
    public static boolean loadConfigs(Context context, @Nullable final ResultListener<List<AbstractConfig>> listener)
    {
        boolean result = false;
        final ConfigManager manager = getInstance(context);

        if(!manager.noneExpired() && !manager.isLoading())
        {
            manager.loadTask = new BackgroundTask()
            {
                @Override
                protected void execute()
                {
                    List<AbstractConfig> list = new ArrayList<>(5);
                    // Every config is passed to refresh, but refresh fetches only expired ones.
                    // Fresh configs are added to the list unchanged.
                    for(AbstractConfig config : manager.configs)
                    {
                        try
                        {
                            config.refresh(context);
                            list.add(config);
                        } catch (NorneRaException e)
                        {
                            // A null placeholder keeps the list aligned with the array indices, so
                            // position 2 is always the ads config.
                            list.add(null);
                        }
                    }

                    if(listener != null)
                    {
                        listener.onSuccess(list);
                    }
                }

                @Override
                protected void onError(Throwable e)
                {
                    ErrorReporter.reportError(TAG, e, DevModeChecker.ErrorCategory.CONFIGURABLE_MODELS,true);
                    if(listener != null)
                    {
                        // The failure reaches the listener wrapped in a NotFoundException, after
                        // it has been reported.
                        listener.onError(new NotFoundException(e));
                    }
                }
            };

            manager.loadTask.start(TAG);
            result = true;
        }

        return result;
    }

    /**
     * Stops at the first expired config; a single expired one is enough to trigger a full load.
     */
    private boolean noneExpired()
    {
        boolean noneExpired = true;
        for(AbstractConfig config : configs)
        {
            if(config.isExpired())
            {
                noneExpired = false;
                break;
            }
        }
        return noneExpired;
    }

    private boolean isLoading()
    {
        // Null before the first load, so a first call is never seen as loading.
        return loadTask != null && !loadTask.isFinished();
    }

    public static LocationConfig getLocationConfig(Context context)
    {
        return (LocationConfig) getInstance(context).configs[1];
    }

    public static SdkConfig getSdkConfig(Context context)
    {
        return (SdkConfig) getInstance(context).configs[0];
    }

    public static AdsConfig getAdsConfig(Context context)
    {
        return (AdsConfig) getInstance(context).configs[2];
    }

    public static CrowdSourcingConfig getCrowdSourcingConfig(Context context)
    {
        return (CrowdSourcingConfig) getInstance(context).configs[3];
    }

    public static AnalyticsConfig getAnalyticsConfig(Context context)
    {
        return (AnalyticsConfig) getInstance(context).configs[4];
    }
}
