/*
 * Hosts a single BaseAdFragment in android.R.id.content. onCreate makes sure the SDK is
 * initialized, applies an optional theme taken from an intent extra, and builds the fragment
 * through an ActivityActionFactory read as a serializable extra, unless a fragment is already
 * attached under logTag. Back presses go to the fragment first. Any Throwable in either callback
 * is reported and finishes the activity.
 */
package com.nornera.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.nornera.android.log.ErrorReporter;
import com.nornera.android.log.LogTagUtils;
import com.nornera.android.private_.ActivityActionFactory;
import com.nornera.android.private_.BaseAdFragment;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.SdkInitializer;

/**
 * An Activity to host action view fragments.
 */
public class NorneRaActivity extends Activity {

    private static final String logTag = LogTagUtils.getTag(NorneRaActivity.class);

    /**
     * Reused after recreation through its tag, so the same fragment is never added twice.
     */
    private BaseAdFragment fragment;

    /**
     * Reports under the ADS category and then closes the activity.
     */
    private void handleError(Throwable t) {
        ErrorReporter.reportError(logTag, t, DevModeChecker.ErrorCategory.ADS, true);
        finish();
    }

    @Override
    public void onBackPressed() {
        try {
            boolean finishActivity = true;
            if (fragment != null) {
                // A true result means the fragment consumed the press, so the activity stays open.
                finishActivity = !fragment.handleBackPressed();
            }
            if (finishActivity) {
                super.onBackPressed();
            }
        } catch (Throwable t) {
            handleError(t);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SdkInitializer.ensureInitialized(this, DevModeChecker.ErrorCategory.SDK);
            // If the SDK is not ready, the activity finishes rather than stay empty.
            if (DevModeChecker.ErrorCategory.SDK.isReady()) {

                // A value of 0 means the extra is absent, and the default theme is kept.
                int theme = getIntent().getIntExtra("LGCINJ98GOLCS71L5S9W", 0);
                if (theme != 0 ){
                    this.setTheme(theme);
                }

                // After recreation the fragment manager has already restored the fragment, so this
                // lookup finds it and skips building a new one.
                fragment = (BaseAdFragment) getFragmentManager().findFragmentByTag(logTag);
                if (fragment == null) {
                    // If the extra is missing, the factory is null and the call below throws,
                    // which the catch handles by reporting and finishing.
                    ActivityActionFactory factory = (ActivityActionFactory)getIntent().getSerializableExtra("Y2Y500DEYHIFAYWWFDWC");
                    fragment = factory.createAction(this, getIntent().getExtras());

                    getFragmentManager()
                            .beginTransaction()
                            .add(android.R.id.content, fragment, logTag)
                            .commit();
                }
            } else {
                finish();
            }
        } catch (Throwable t) {
            handleError(t);
        }
    }
}
