/*
 * Writes a String, an int, a long and a float through SynchronizedPreferences and reads each back
 * with a default that differs from the stored value. It then queries the app's preferences content
 * provider directly for the int row. The cursor's second column holds the write time, which must
 * fall between the time taken before the writes and the time of the check.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norrolio.common.services.preferences.SynchronizedPreferences;

/** This app's preferences provider keeps the typed values SynchronizedPreferences sets, with their times. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesProviderJobTest {

    @Test
    public void typedValuesComeBackWithTheirTimestamps() {
        SynchronizedPreferences prefs = MoDi.getInjector(Host.app()).getInstance(SynchronizedPreferences.class);
        long before = System.currentTimeMillis();
        assertEquals(1, prefs.put("name", "Dyl"));
        assertEquals(1, prefs.put("level", 7));
        assertEquals(1, prefs.put("seen", 1234567890123L));
        assertEquals(1, prefs.put("volume", 0.75f));
        assertEquals("Dyl", prefs.getString("name", ""));
        assertEquals(7, prefs.getInt("level", -1));
        assertEquals(1234567890123L, prefs.getLong("seen", -1));
        // Each default differs from its stored value (empty, -1, -1, 0.5f), so a match proves the
        // stored value came back. The zero delta demands exact float equality.
        assertEquals(0.75f, prefs.getFloat("volume", 0.5f), 0f);
        assertEquals("none", prefs.getString("missing", "none"));

        // The URI path names the Integer type, and only the level column is asked for. The time
        // comes back as column 1 beside it.
        Cursor row = Host.app().getContentResolver().query(Uri.parse("content://com.mirenix.dyl.preferences/Integer/0"),
                new String[] {"level"}, null, null, null);
        assertFalse(row.isClosed());
        assertTrue(row.moveToFirst());
        assertEquals(7, row.getInt(0));
        assertTrue(row.getLong(1) >= before && row.getLong(1) <= System.currentTimeMillis());
        row.close();
    }
}
