package com.nornera.android.ads;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.TestServer;
import com.nornera.android.private_.DevModeChecker;
import com.nornera.android.private_.SdkInitializer;
import com.nornera.stub.AdsArea;

import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the SDK against the stand-in for the ads tests, and waits for their answers.
 */
public final class AdsTests {

    /**
     * A null key leaves the SDK without an ads key, which the ads calls report as UNAUTHORIZED.
     */
    public static Context init(String adsKey) throws Exception {
        TestServer.start();
        Application context = RuntimeEnvironment.getApplication();
        // An installed app holds the normal permissions of its manifest.
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
        NorneRaOptions options = NorneRaOptions.newInstance(context);
        options.setAdsKey(adsKey);
        SdkInitializer.initialize(context, options, DevModeChecker.ErrorCategory.SDK);
        return context;
    }

    /** The tracking calls the stand-in received, such as "view?ad=banner-1". */
    public static List<String> tracked() throws Exception {
        // start() returns the one running server, so this only reaches it.
        return TestServer.start().area(AdsArea.class).getTracked();
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Idling delivers callbacks posted to the main looper; the sleep gives background work
            // time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
