/*
 * Tests PersistentModel's save, restore and clear with a small subclass whose @JsonField fields
 * are stored as JSON under its unique name. The version passed to the constructor decides whether
 * a stored copy is read back into the fields or handed to onUpgrade or onDowngrade. A restore of a
 * copy saved under another version returns false and leaves the fields unset.
 */
package com.nornera.android.models.util;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PersistentModelTest {

    /**
     * Only the three annotated fields are stored; upgradedFrom records which hook ran and what it
     * got.
     */
    static class Model extends PersistentModel {
        @JsonField(key = "name")
        String name;
        @JsonField(key = "count")
        long count;
        @JsonField(key = "tags")
        Set<String> tags;
        String upgradedFrom;

        Model(int version) {
            super(version);
        }

        @Override
        public String getUniqueName() {
            // Every instance returns this name, so a fresh Model restores what another instance
            // saved.
            return "test-model";
        }

        @Override
        protected void onUpgrade(int storedVersion, String json) {
            // Keeps the stored version and the raw JSON so the test can see that both reached the
            // hook.
            upgradedFrom = storedVersion + " " + json;
        }

        @Override
        protected void onDowngrade(int storedVersion, String json) {
            upgradedFrom = "down " + storedVersion;
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void roundTripKeepsTheJsonFieldsOfTheSameVersion() {
        Model saved = new Model(1);
        saved.name = "a";
        saved.count = 7;
        saved.tags = new HashSet<>(Arrays.asList("x", "y"));
        assertTrue(saved.save(context));

        Model restored = new Model(1);
        assertTrue(restored.restore(context));
        assertEquals("a", restored.name);
        assertEquals(7, restored.count);
        // The restored Set equals the saved one, whatever the order of its elements.
        assertEquals(saved.tags, restored.tags);

        // After clear nothing is stored, so a new model's restore returns false.
        assertTrue(restored.clear(context));
        assertFalse(new Model(1).restore(context));
    }

    @Test
    public void anotherVersionGoesToTheUpgradeOrDowngradeHook() {
        Model saved = new Model(1);
        saved.name = "a";
        saved.save(context);

        Model newer = new Model(2);
        // Version 1 data restored into a version 2 model goes to onUpgrade(1, json) and not into
        // the fields, so name stays null and the hook text starts with "1 {".
        assertFalse(newer.restore(context));
        assertNull(newer.name);
        assertTrue(newer.upgradedFrom.startsWith("1 {"));

        Model older = new Model(0);
        assertFalse(older.restore(context));
        // A stored version above the model's own goes to onDowngrade.
        assertEquals("down 1", older.upgradedFrom);
    }
}
