package com.nornera.android.private_;

import android.content.Context;

import com.nornera.android.NorneRaOptions;

/**
 * Reads the logging and development options, and holds the switches of each SDK module.
 */
public final class DevModeChecker
{
    /**
     * Logging is on until the SDK knows its options, as the option's default is.
     */
    public static boolean isLoggingEnabled()
    {
        Context context = AppContext.getContext();
        return context == null || NorneRaOptions.getInstance(context).isLogEnabled();
    }

    public static boolean isDevelopment()
    {
        Context context = AppContext.getContext();
        // Off while no context is known.
        return context != null && NorneRaOptions.getInstance(context).isDevelopmentEnvironment();
    }

    /**
     * A module runs while it is enabled and no configuration error was flagged for it; it is
     * ready once the SDK has been initialised.
     */
    public enum ErrorCategory
    {
        SDK, ADS, ADS_ANALYTICS, LOCATION, GEOFENCING, CROWDSOURCING, CONFIGURABLE_MODELS, ERROR_UPLOAD;

        /**
         * Volatile, since the switches are set on one thread and read on others.
         */
        private volatile boolean disabled;
        private volatile boolean errorFlagged;
        private volatile boolean ready;

        public boolean isEnabled()
        {
            // disable and flagError stay in force until resetAll.
            return !disabled && !errorFlagged;
        }

        public boolean isReady()
        {
            return ready && isEnabled();
        }

        public boolean isReportable()
        {
            // Same as isEnabled: a module that is not yet ready can still report.
            return isEnabled();
        }

        public void flagError()
        {
            errorFlagged = true;
        }

        public void disable()
        {
            disabled = true;
        }

        public void ensureReady()
        {
            if (!isReady())
            {
                throw new IllegalStateException(name() + " is not ready");
            }
        }

        /**
         * Clears every switch before the SDK's checks run again.
         */
        static void resetAll()
        {
            for (ErrorCategory category : values())
            {
                category.disabled = false;
                category.errorFlagged = false;
                category.ready = false;
            }
        }

        /**
         * Ready alone does not enable: a disabled or flagged module stays not ready.
         */
        static void setAllReady()
        {
            for (ErrorCategory category : values())
            {
                category.ready = true;
            }
        }
    }
}
