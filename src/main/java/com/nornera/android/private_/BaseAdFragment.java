/*
 * Base for the ad fragments. Reporting an error also closes the host activity. The default back
 * handler does not consume the press. A finished flag stands in for the activity's state when none
 * is attached.
 */
package com.nornera.android.private_;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;

import com.nornera.android.log.ErrorReporter;
import com.nornera.android.private_.DevModeChecker.ErrorCategory;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class BaseAdFragment extends Fragment {

    private boolean finished = false;

    protected void logError(final String logTag, final Throwable e) {
        ErrorReporter.reportError(logTag, e, ErrorCategory.ADS, true);
        // Every reported error ends the screen.
        finishActivity();
    }

    public boolean handleBackPressed() {
        return false;
    }

    protected void finishActivity() {
        finished = true;
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    protected boolean isActivityFinishing() {
        final Activity activity = getActivity();
        // With no attached activity, only an earlier finishActivity call counts as finishing.
        return (activity != null) ? activity.isFinishing() : finished;
    }

}
