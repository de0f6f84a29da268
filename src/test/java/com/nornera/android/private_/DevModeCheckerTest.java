/*
 * Checks ErrorCategory states. A category starts enabled but not ready, setAllReady makes the
 * categories ready, and flagging an error or disabling changes only the category it is called on.
 * resetAll before each test restores the starting state the enum constants share between tests.
 */
package com.nornera.android.private_;

import com.nornera.android.private_.DevModeChecker.ErrorCategory;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DevModeCheckerTest {

    @Before
    public void reset() {
        ErrorCategory.resetAll();
    }

    @Test
    public void categoriesAreReadyOnlyAfterInitAndUntilBlocked() {
        assertTrue(ErrorCategory.ADS.isEnabled());
        assertFalse(ErrorCategory.ADS.isReady());
        try {
            // ensureReady throws IllegalStateException while the category is not ready.
            ErrorCategory.ADS.ensureReady();
            fail();
        } catch (IllegalStateException expected) {
        }

        ErrorCategory.setAllReady();
        ErrorCategory.ADS.ensureReady();

        // A flagged error makes ADS neither ready nor reportable, and disabling turns GEOFENCING
        // off, while SDK stays ready.
        ErrorCategory.ADS.flagError();
        ErrorCategory.GEOFENCING.disable();
        assertFalse(ErrorCategory.ADS.isReady());
        assertFalse(ErrorCategory.ADS.isReportable());
        assertFalse(ErrorCategory.GEOFENCING.isEnabled());
        assertTrue(ErrorCategory.SDK.isReady());
    }
}
