/*
 * Checks that FilePref values committed through one instance are seen by a new instance with the
 * same name. It also checks that a later commit replaces one key while keeping the others, and
 * that a string set reads back whole.
 */
package com.dalrodex.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilePrefTest {

    @Test
    public void keepsValuesAcrossInstances() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new FilePref(context, "test_prefs").edit().putString("name", "first").putInt("count", 3).commit();
        new FilePref(context, "test_prefs").edit().putString("name", "second").commit();

        FilePref read = new FilePref(context, "test_prefs");
        assertEquals("second", read.getString("name", null));
        // Only the first commit wrote count, so the second commit must have merged into the stored
        // values rather than replaced them.
        assertEquals(3, read.getInt("count", 0));

        // A set with one short element reads back whole.
        new FilePref(context, "test_prefs").edit().putStringSet("codes", Collections.singleton("7")).commit();
        assertEquals(Collections.singleton("7"), new FilePref(context, "test_prefs").getStringSet("codes"));
    }
}
