/*
 * Records per-placement ad events as ContentValues and hands them to AdsAnalyticsStore on
 * TaskScheduler, so the log calls return without waiting on the store. A caller gets the shared
 * instance from getInstance and a placement id from createPlacement, then passes that id to the
 * log methods. Each log method checks that the ADS_ANALYTICS category is enabled and builds a few
 * columns. These go either under a named column family such as "json", "impression", "click",
 * "webview" or "back_to_app", or onto the placement itself. scheduleUpload later sends stored
 * entries through LogUploader, and failures along the way are passed to ErrorReporter under
 * ADS_ANALYTICS.
 */
package com.nornera.android.log;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.nornera.android.ads.AdError;
import com.nornera.android.exception.NorneRaAPIException;
import com.nornera.android.private_.BackgroundTask;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.NetworkInfoProvider;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.private_.CommonUtils;

/**
 * Collects per-placement ad analytics into a local store and uploads them in batches. Every public
 * log call is a no-op unless the ADS_ANALYTICS category is enabled.
 */
public class AdsAnalyticsLogger implements Thread.UncaughtExceptionHandler {

    private static final String logTag = LogTagUtils.getTag(AdsAnalyticsLogger.class);

    /**
     * Shared instance, created lazily by getInstance; the Context of the first call is the one
     * kept.
     */
    private static AdsAnalyticsLogger instance;

    /**
     * Store for placement rows; it is given this logger as its uncaught-exception handler, so its
     * failures reach uncaughtException.
     */
    private AdsAnalyticsStore dbLogger;
    private Context appContext;
    /**
     * Upload task from the last scheduleUpload call; it is cancelled whenever scheduleUpload runs
     * again.
     */
    private BackgroundTask pendingUpload;

    private AdsAnalyticsLogger(@NonNull Context context) {

        dbLogger = new AdsAnalyticsStore(context, this);
        // Uploads and network lookups use the application context rather than the context passed
        // in.
        appContext = context.getApplicationContext();
    }

    /**
     * A null adError is stored as "Unhandled error", and a message that CommonUtils.isEmpty
     * reports as empty adds no error_message column, so the result always has ad_error and at most
     * one more key.
     */
    private static ContentValues buildErrorValues(AdError adError, String errorMessage) {

        ContentValues contentValues = new ContentValues();
        if (adError != null) {
            contentValues.put("ad_error", adError.toString());
        } else {
            contentValues.put("ad_error", "Unhandled error");
        }

        if (!CommonUtils.isEmpty(errorMessage)) {
            contentValues.put("error_message", errorMessage);
        }
        return contentValues;
    }

    private static ContentValues buildErrorValues(AdError adError, Throwable throwable) {

        // Turns the throwable into text with NorneRaAPIException.getFormattedMessage, then applies
        // the same rules as the String overload.
        return buildErrorValues(adError, NorneRaAPIException.getFormattedMessage(throwable));
    }

    private static ContentValues buildTriggeredValues(boolean triggered) {
        ContentValues contentValues = new ContentValues();
        // Stored as the integer 1 or 0 rather than as a boolean value.
        contentValues.put("triggered", triggered ? 1 : 0);
        return contentValues;
    }

    /**
     * Synchronized so two threads arriving first at once still share one instance; later calls
     * return it whatever context they pass.
     */
    public static synchronized AdsAnalyticsLogger getInstance(Context context) {

        if (instance == null) {
            instance = new AdsAnalyticsLogger(context);
        }

        return instance;
    }

    /**
     * Writes into the named column family of the placement via putColumnValues. The write runs
     * later on TaskScheduler, so the caller never waits on the store and a throwing write is
     * reported rather than propagated. The runnable reads the same ContentValues object, so
     * callers must not change it after this call.
     */
    private void postValues(final long placementId, final String columnFamily, final ContentValues values) {

        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    dbLogger.putColumnValues(placementId, columnFamily, values);
                } catch (Throwable throwable) {
                    ErrorReporter.reportError(logTag, throwable, DevModeChecker.ErrorCategory.ADS_ANALYTICS);
                }
            }
        });
    }

    /**
     * Same deferred pattern as the overload above, but writes the values straight onto the
     * placement with putValues instead of under a column family.
     */
    private void postValues(final long placementId, final ContentValues values) {

        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    dbLogger.putValues(placementId, values);
                } catch (Throwable throwable) {
                    ErrorReporter.reportError(logTag, throwable, DevModeChecker.ErrorCategory.ADS_ANALYTICS);
                }
            }
        });
    }

    /**
     * Synchronized at class level so concurrent callers do not both replace pendingUpload. The old
     * task is cancelled first even when analytics is disabled; in that case no new task starts and
     * the listener is never called.
     */
    public static synchronized void scheduleUpload(Context context, final ResultListener<Void> listener) {

        final AdsAnalyticsLogger logger = AdsAnalyticsLogger.getInstance(context);

        if (logger.pendingUpload != null) {
            logger.pendingUpload.cancel();
        }

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            logger.pendingUpload = new BackgroundTask() {
                @Override
                protected void onError(Throwable e) {

                    ErrorReporter.reportError(logTag, e, DevModeChecker.ErrorCategory.ADS_ANALYTICS);
                }

                @Override
                protected void execute() {
                    // Checked again because the category may be switched off between scheduling
                    // and the task running.
                    if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
                        LogUploader.upload(logger.appContext, logger.dbLogger, listener);
                    }
                }
            };

            logger.pendingUpload.start(logTag);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        ErrorReporter.reportError(logTag, ex, DevModeChecker.ErrorCategory.ADS_ANALYTICS);
    }

    private static ContentValues buildDurationValues(long durationInSeconds) {

        ContentValues contentValues = new ContentValues();
        // The value is taken as already being in seconds; no conversion happens here.
        contentValues.put("duration", durationInSeconds);
        return contentValues;
    }

    /**
     * Stores an empty placement and returns its id; -1 when analytics is disabled or the store call
     * throws.
     */
    public synchronized long createPlacement() {

        // -1 stays as the result when the category is off or createEntry throws.
        long placementId = -1L;

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            CommonUtils.trace(logTag);
            // Runs on the caller's thread, unlike the log methods, so the new id can be returned
            // directly.
            try {
                placementId = dbLogger.createEntry(appContext);
            } catch (Throwable throwable) {
                ErrorReporter.reportError(logTag, throwable, DevModeChecker.ErrorCategory.ADS_ANALYTICS);
            }
        }

        return placementId;
    }

    public void logConnection(long placementId) {
        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            try {
                // Nothing is posted when there is no active network, or when it is neither
                // connected nor connecting.
                NetworkInfo networkInfo = NetworkInfoProvider.getActiveNetworkInfo(appContext);
                if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
                    ContentValues contentValues = new ContentValues();
                    // Stores the ConnectivityManager type constant as a number. The subtype is
                    // added only for mobile networks: TYPE_MOBILE gives both columns, while Wi-Fi
                    // gives just connection_type.
                    contentValues.put("connection_type", networkInfo.getType());
                    if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        contentValues.put("mobile_connection_type", networkInfo.getSubtype());
                    }
                    postValues(placementId, contentValues);
                }
            } catch (Throwable throwable) {
                ErrorReporter.reportError(logTag, throwable, DevModeChecker.ErrorCategory.ADS_ANALYTICS);
            }
        }
    }

    public void logDuration(long placementId, long durationSeconds) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            postValues(placementId, "json", buildDurationValues(durationSeconds));
        }
    }

    public void logError(long placementId, AdError adError, String errorMessage, long durationSeconds) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            // Error and duration are merged into one set under "json". For example, a null
            // adError, message "timeout" and 3 seconds give ad_error "Unhandled error",
            // error_message "timeout" and duration 3.
            ContentValues contentValues = buildErrorValues(adError, errorMessage);
            contentValues.putAll(buildDurationValues(durationSeconds));
            postValues(placementId, "json", contentValues);
        }
    }

    public void logError(long placementId, AdError adError, Throwable throwable, long durationSeconds) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            // Same as the String overload, with the message derived from the throwable.
            ContentValues contentValues = buildErrorValues(adError, throwable);
            contentValues.putAll(buildDurationValues(durationSeconds));
            postValues(placementId, "json", contentValues);
        }
    }

    public void logAdType(long placementId, String adType) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("ad_type", adType);
            postValues(placementId, contentValues);
        }
    }

    public void logImpressionError(long placementId, Throwable throwable) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            // Passing a null AdError makes ad_error "Unhandled error"; the click and back-to-app
            // error methods do the same.
            ContentValues contentValues = buildErrorValues(null, throwable);
            postValues(placementId, "impression", contentValues);
        }
    }

    public void logImpression(long placementId) {
        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            // Shares the "impression" family with logImpressionError and logImpressionDuration.
            postValues(placementId, "impression", buildTriggeredValues(true));
        }
    }

    public void logWebview(long placementId, long durationSeconds) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            postValues(placementId, "webview", buildDurationValues(durationSeconds));
        }
    }

    public void logWebviewError(long placementId, AdError adError, String errorMessage, long durationSeconds) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            // Unlike buildErrorValues, a null adError adds no ad_error column, and any non-null
            // message is stored, even an empty one.
            ContentValues contentValues = buildDurationValues(durationSeconds);
            if (adError != null) {
                contentValues.put("ad_error", adError.toString());
            }

            if (errorMessage != null) {
                contentValues.put("error_message", errorMessage);
            }

            postValues(placementId, "webview", contentValues);
        }
    }

    public void logRequestAgent(long placementId, String agent) {

        // An agent that CommonUtils.isEmpty rejects is skipped rather than stored.
        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled() && !CommonUtils.isEmpty(agent)) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("request_agent", agent);
            postValues(placementId, contentValues);
        }
    }

    public void logClickError(long placementId, Throwable throwable) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            ContentValues contentValues = buildErrorValues(null, throwable);
            postValues(placementId, "click", contentValues);
        }
    }

    public void logClick(long placementId) {
        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            postValues(placementId, "click", buildTriggeredValues(true));
        }
    }

    public void logBackToApp(long placementId, long durationSeconds) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            postValues(placementId, "back_to_app", buildDurationValues(durationSeconds));
        }
    }

    public void logCpId(long placementId, String cpId) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("cp_id", cpId);
            postValues(placementId, contentValues);
        }
    }

    public void logBackToAppError(long placementId, Throwable throwable) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            ContentValues contentValues = buildErrorValues(null, throwable);
            postValues(placementId, "back_to_app", contentValues);
        }
    }

    public void logImpressionDuration(long placementId, long durationSeconds) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            postValues(placementId, "impression", buildDurationValues(durationSeconds));
        }
    }

    public void logCrId(long placementId, String crId) {

        if (DevModeChecker.ErrorCategory.ADS_ANALYTICS.isEnabled()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("cr_id", crId);
            postValues(placementId, contentValues);
        }
    }

}
