/*
 * Checks the SDK's permission requests in a Robolectric activity. A request opens the system
 * permission dialog only for permissions the app lacks, and the listener hears the outcome.
 * request() makes the call and drains the main looper. answer() takes the started dialog intent,
 * may grant the permissions it lists, and feeds back a result.
 */
package com.nornera.android.core.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nornera.android.NorneRa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionsManagerTest {

    /**
     * The platform extra under which the permission-request intent lists the permissions it asks
     * for.
     */
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private final List<String> heard = new ArrayList<>();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void request(String permission) {
        NorneRa.requestPermissions(activity, new String[]{permission}, true,
                new PermissionsListener() {
                    @Override
                    public void onPermissionsGranted(String[] permissions) {
                        heard.add("granted " + permissions[0]);
                    }

                    @Override
                    public void onPermissionsDenied(String[] permissions) {
                        heard.add("denied " + permissions[0]);
                    }
                });
        // Runs the work the request posted to the main looper, so that the dialog intent has been
        // started before answer() reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the system dialog; a grant shows in the app's permissions. */
    private void answer(boolean grant) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (grant) {
            // The result is always RESULT_OK with an empty intent. Whether the listener hears
            // granted or denied therefore depends only on whether the permissions were granted to
            // the application here.
            shadowOf(activity.getApplication()).grantPermissions(dialog.intent.getStringArrayExtra(NAMES));
        }
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void asksForMissingPermissionsOnlyAndReportsTheAnswer() {
        // Traced: denying gives "denied", granting gives "granted". A third request with the
        // permission already held starts no dialog (the null check below) but still reports
        // "granted".
        request(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(false);
        request(Manifest.permission.ACCESS_FINE_LOCATION);
        answer(true);
        request(Manifest.permission.ACCESS_FINE_LOCATION);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("denied " + Manifest.permission.ACCESS_FINE_LOCATION,
                "granted " + Manifest.permission.ACCESS_FINE_LOCATION,
                "granted " + Manifest.permission.ACCESS_FINE_LOCATION), heard);
    }

    @Test
    public void locationPermissionRequestsAskForFineAndCoarse() {
        NorneRa.requestLocationPermission(activity, false);
        NorneRa.requestCoarseLocationPermission(activity, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The fine-location call and the coarse-location call each start their own dialog, and
        // both dialogs list fine then coarse, in that order.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    shadowOf(activity).getNextStartedActivityForResult().intent.getStringArrayExtra(NAMES));
        }
    }
}
