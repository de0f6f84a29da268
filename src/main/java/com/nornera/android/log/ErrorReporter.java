/*
 * Records SDK errors into ErrorLogStore and uploads them through LogUploader, off the calling
 * thread. The static reportError overloads log to logcat at once, then schedule work that hands
 * the error to the shared instance's recordError when the category is reportable. recordError
 * inserts a row on an urgent task, then either uploads or notifies the listener. The shared
 * instance must already exist, created by getInstance or uploadStoredErrors, or scheduled reports
 * are not recorded. uploadStoredErrors replaces any previous upload task with a new background
 * upload.
 */
package com.nornera.android.log;

import android.content.Context;
import android.support.annotation.Nullable;

import com.nornera.android.private_.BackgroundTask;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.resources.exception.NorneRaException;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private static final String logTag = LogTagUtils.getTag(ErrorReporter.class);

    /**
     * Set only by getInstance; reportError never creates it.
     */
    private static ErrorReporter instance;

    private ErrorLogStore errorStore;
    private Context appContext;
    /**
     * Task from the last startUploadTask call; uploadStoredErrors cancels it before starting
     * another.
     */
    private BackgroundTask uploadTask;

    protected ErrorReporter(Context context) {
        // Registers this reporter as the store's uncaught-exception handler.
        errorStore = new ErrorLogStore(context.getApplicationContext(), this);
        appContext = context.getApplicationContext();
    }

    protected static synchronized ErrorReporter getOrCreate(Context context) {
        return getInstance(context);
    }

    public static synchronized void uploadStoredErrors(Context context,
                                                       final ResultListener<Void> resultListener) {

        try {
            ErrorReporter errorReporter = ErrorReporter.getOrCreate(context);
            if (errorReporter.uploadTask != null) {
                errorReporter.uploadTask.cancel();
            }

            errorReporter.startUploadTask(resultListener);
        } catch (Throwable e) {
        }
    }

    public static void reportError(final String tag, final Throwable throwable) {

        // The cast selects the ResultListener overload, which uses the SDK category and uploads
        // after recording.
        reportError(tag, throwable, (ResultListener<Void>) null);
    }

    public static void reportError(final String tag, final Throwable e, DevModeChecker.ErrorCategory errorCategory) {

        reportError(tag, e, errorCategory, false, null);
    }

    public static void reportError(final String tag, final Throwable e, DevModeChecker.ErrorCategory errorCategory, boolean uploadLogs) {

        reportError(tag, e, errorCategory, uploadLogs, null);
    }

    public static void reportError(final String tag, final Throwable e, final DevModeChecker.ErrorCategory category, final boolean uploadLogs, @Nullable final ResultListener<Void> listener) {

        // Logged to logcat straight away, before any category or environment check.
        LogTagUtils.logCriticalError(tag, e);

        TaskScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                if (category.isReportable()) {

                    LogTagUtils.logCriticalError(tag, e);

                    try {
                        category.ensureReady();

                        // Only an existing instance records. Outside development the listener gets
                        // an error instead, and with no instance it is never called.
                        if (instance != null && instance.appContext != null) {
                            if (DevModeChecker.isDevelopment()) {
                                instance.recordError(tag, e, category, uploadLogs, listener);
                            } else {
                                if (listener != null) {
                                    listener.onError(new NorneRaException("Environment state may be Production."));
                                }
                            }
                        }
                    } catch (Throwable throwable) {
                        if (listener != null) {
                            listener.onError(new NorneRaException("Notify error has failed", throwable));
                        }
                    }
                }
            }
        });
    }

    public static void reportError(String tag, Throwable throwable, @Nullable ResultListener<Void> resultListener) {

        reportError(tag, throwable, DevModeChecker.ErrorCategory.SDK, true, resultListener);
    }

    public static synchronized ErrorReporter getInstance(Context context) {

        if (instance == null) {
            synchronized (ErrorReporter.class) {
                if (instance == null) {
                    instance = new ErrorReporter(context);
                }
            }
        }
        return instance;
    }

    /**
     * Captures the full printStackTrace output, causes included, as one string.
     */
    private static String getStackTraceText(Throwable error) {

        StringWriter buffer = new StringWriter();
        PrintWriter writer = new PrintWriter(buffer);
        error.printStackTrace(writer);
        return buffer.toString();
    }

    private void uploadErrors(@Nullable ResultListener<Void> resultListener) {

        LogUploader.upload(appContext, errorStore, resultListener);
    }

    protected void startUploadTask(final ResultListener<Void> resultListener) {

        uploadTask = new BackgroundTask() {
            @Override
            protected void onError(Throwable e) {
            }

            @Override
            protected void execute() {
                try {
                    if (DevModeChecker.ErrorCategory.ERROR_UPLOAD.isEnabled()) {
                        uploadErrors(resultListener);
                    }
                } catch (Throwable e) {

                }
            }
        };

        uploadTask.start(logTag);
    }

    public void recordError(final String tag, final Throwable throwable, final DevModeChecker.ErrorCategory category, final boolean uploadLogs, final @Nullable ResultListener<Void> resultListener) {

        // Runs on the urgent queue; when ERROR_UPLOAD is disabled nothing is stored and the
        // listener is not called.
        TaskScheduler.scheduleUrgent(new Runnable() {
            @Override
            public void run() {
                try {
                    if (DevModeChecker.ErrorCategory.ERROR_UPLOAD.isEnabled()) {
                        long id = errorStore.insertError(appContext, tag, category, NorneRaException.getFormattedMessage(throwable), getStackTraceText(throwable));

                        // -1 is insertError's failure value.
                        if (id == -1) {
                            if (resultListener != null) {
                                resultListener.onError(new NorneRaException("Database insertion has failed"));
                            }
                        } else {
                            // With uploadLogs set, the listener's result comes from the upload
                            // rather than from the insert.
                            if (uploadLogs) {
                                uploadErrors(resultListener);
                            } else {
                                if (resultListener != null) {
                                    resultListener.onSuccess(null);
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                }
            }
        });
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        if (DevModeChecker.ErrorCategory.ERROR_UPLOAD.isReportable()) {
        }
    }
}
