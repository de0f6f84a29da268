/*
 * Logs several events for one ad placement, uploads them, and checks that the server's records
 * gain exactly one JSON line holding all of them. A second upload succeeds but adds nothing.
 * records is the server's live list, so its size before an upload is compared with its size after.
 */
package com.nornera.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.nornera.android.TestServer;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.TaskScheduler;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.stub.KinesisArea;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AdsAnalyticsLoggerTest {

    @Test
    public void loggedValuesAreStoredAndUploaded() throws Exception {
        List<String> records = TestServer.start().area(KinesisArea.class).getRecords();
        Context context = RuntimeEnvironment.getApplication();
        AdsAnalyticsLogger logger = AdsAnalyticsLogger.getInstance(context);
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        ResultListener<Void> listener = new ResultListener<Void>() {
            @Override
            public void onSuccess(Void response) {
                results.add("uploaded");
            }

            @Override
            public void onError(NorneRaException error) {
                results.add(error);
            }
        };

        long placement = logger.createPlacement();
        logger.logAdType(placement, "banner");
        logger.logImpression(placement);
        logger.logImpressionDuration(placement, 3);
        logger.logClickError(placement, new IllegalStateException("gone"));
        logger.logRequestAgent(placement, "");
        final CountDownLatch stored = new CountDownLatch(1);
        // Logging is queued on TaskScheduler. This marker task counts down only after the earlier
        // writes have run, which relies on the scheduler keeping task order.
        TaskScheduler.schedule(stored::countDown);
        stored.await(5, TimeUnit.SECONDS);
        int before = records.size();

        AdsAnalyticsLogger.scheduleUpload(context, listener);
        assertEquals("uploaded", results.poll(10, TimeUnit.SECONDS));
        assertEquals(before + 1, records.size());
        // One line per placement: ad type, an impression count of 1 for the single logImpression,
        // a duration of 3, and the click error as the simple class name, a colon, then the
        // message.
        JSONObject line = new JSONObject(records.get(before));
        assertEquals("sdk_ads_analytics", line.getString("type"));
        assertEquals("banner", line.getString("ad_type"));
        assertEquals(1, line.getJSONObject("impression").getInt("triggered"));
        assertEquals(3, line.getJSONObject("impression").getInt("duration"));
        assertEquals("IllegalStateException: gone", line.getJSONObject("click").getString("error_message"));
        // An empty request agent leaves the key out of the line entirely, rather than storing "".
        assertFalse(line.has("request_agent"));

        // Uploaded values are removed after success, so the second upload reports success with no
        // new record.
        AdsAnalyticsLogger.scheduleUpload(context, listener);
        assertEquals("uploaded", results.poll(10, TimeUnit.SECONDS));
        assertEquals(before + 1, records.size());
    }
}
