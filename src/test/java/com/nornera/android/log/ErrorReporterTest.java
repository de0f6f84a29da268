/*
 * Initialises the SDK with an ads app id and development mode on, then reports one error and waits
 * for its upload. It checks the fields of the single record the server receives. Uploading the
 * stored errors afterwards adds nothing, which shows the reported error was deleted once uploaded.
 */
package com.nornera.android.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nornera.android.NorneRaOptions;
import com.nornera.android.TestServer;
import com.nornera.android.private_.DevModeChecker.ErrorCategory;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.SdkInitializer;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.stub.KinesisArea;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    @Test
    public void reportedErrorIsStoredUploadedAndDeleted() throws Exception {
        List<String> records = TestServer.start().area(KinesisArea.class).getRecords();
        Context context = RuntimeEnvironment.getApplication();
        NorneRaOptions options = NorneRaOptions.newInstance(context);
        options.setAdsKey("ads-app");
        options.setDevelopmentEnvironment(true);
        SdkInitializer.initialize(context, options, ErrorCategory.SDK);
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
        int before = records.size();

        // With the flag true, the report is followed by an upload, whose outcome reaches the
        // listener.
        ErrorReporter.reportError("Some tag", new IllegalStateException("boom"), ErrorCategory.LOCATION, true, listener);
        assertEquals("uploaded", results.poll(10, TimeUnit.SECONDS));
        assertEquals(before + 1, records.size());
        JSONObject line = new JSONObject(records.get(before));
        assertEquals("sdk_error_log", line.getString("type"));
        assertEquals("LOCATION", line.getString("module"));
        // The space in the tag becomes an underscore. The module is the category's name, and
        // error_msg is the simple class name, a colon, then the message.
        assertEquals("Some_tag", line.getString("tag"));
        assertEquals("IllegalStateException: boom", line.getString("error_msg"));
        // app_id and dev come from the options passed to SdkInitializer.
        assertEquals("ads-app", line.getString("app_id"));
        assertTrue(line.getBoolean("dev"));

        ErrorReporter.uploadStoredErrors(context, listener);
        assertEquals("uploaded", results.poll(10, TimeUnit.SECONDS));
        // Still one record more than before, so the stored error was not sent a second time.
        assertEquals(before + 1, records.size());
    }
}
