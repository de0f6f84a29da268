/*
 * Sends the impression request for one ad and tracks the outcome in a small state machine.
 * register moves the state to REGISTERING. The request callback then sets REGISTERED or FAILURE
 * and logs analytics in both cases. A failed attempt can be retried by calling register again.
 */
package com.nornera.android.private_;

import android.content.Context;
import android.support.annotation.NonNull;

import com.nornera.android.ads.core.AdRequestHelper;
import com.nornera.android.log.AdsAnalyticsLogger;
import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.models.Advertisement;
import com.nornera.android.private_.DevModeChecker.ErrorCategory;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;

/**
 * Registers that the ad has been visualized (an "impression")
 */
public class AdRegistrar {

    private final static String logTag = LogTagUtils.getTag(AdRegistrar.class);
    private Advertisement advertisement;
    /**
     * UNREGISTERED and FAILURE allow a new attempt; REGISTERING and REGISTERED block it.
     */
    private RegistrationState state;

    public AdRegistrar(@NonNull final Advertisement advertisement){
        this.advertisement = advertisement;
        state = RegistrationState.UNREGISTERED;
    }

    /**
     * Returns true when a request was started, even if it later fails. Returns false when a
     * request is pending or has already succeeded.
     */
    public boolean register(final Context context) {
        if (state == RegistrationState.REGISTERED || state == RegistrationState.REGISTERING) {
            return false;
        } else {
            // Set before sending, so a second call made during the request is rejected.
            state = RegistrationState.REGISTERING;
            try {
                AdRequestHelper.sendRequest(context, advertisement.getViewUrl(), new ResultListener<Void>() {
                    @Override
                    public void onError(final NorneRaException exception) {
                        // Only not-found errors go to the error reporter, but every error is
                        // logged to analytics.
                        if (exception instanceof NotFoundException) {
                            ErrorReporter.reportError(logTag, exception, ErrorCategory.ADS, true);
                        }
                        state = RegistrationState.FAILURE;
                        AdsAnalyticsLogger.getInstance(context).logImpressionError(advertisement.getShownTime(), exception);
                    }

                    @Override
                    public void onSuccess(final Void result) {
                        state = RegistrationState.REGISTERED;
                        AdsAnalyticsLogger.getInstance(context).logImpression(advertisement.getShownTime());
                    }

                });
            } catch (Throwable throwable) {
                // A throw while sending leaves the state at FAILURE so a later call can retry, yet
                // this call still returns true.
                state = RegistrationState.FAILURE;
                ErrorReporter.reportError(logTag, throwable);
            }
            return true;
        }
    }
}
