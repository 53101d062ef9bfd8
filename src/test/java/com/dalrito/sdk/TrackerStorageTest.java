/*
 * Robolectric tests of the tracker SDK: the record log is kept enciphered on disk yet reads back
 * intact after a reopen, and an event stays queued through a failed send until a retry alarm
 * delivers it. The server state is static and shared.
 */
package com.dalrito.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.dalrito.sdk.storage.RecordLog;
import com.mirenix.dyl.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerStorageTest {

    @After
    public void tearDown() {
        // Clears failing paths and recorded requests after each test so none carry into the next.
        StandInServer.clearFailures();
        StandInServer.clearRequests();
    }

    @Test
    public void recordLogIsReadBackThroughItsCipher() throws Exception {
        RemoteConfig.init(Host.app());
        File file = new File(Host.app().getFilesDir(), "record");
        RecordLog.initialize(file, RemoteConfig.getInstance().maxLogSize);
        RecordLog.log(1, 2, "hello-plain");
        // Reopening the same file must keep the first record, which readAll checks for below.
        RecordLog.initialize(file, RemoteConfig.getInstance().maxLogSize);
        RecordLog.log(3, 4, "second");

        // ISO-8859-1 turns each byte into one char, so stored plain text would show up here.
        assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("hello-plain"));
        String read = RecordLog.getInstance().readAll();
        // Each record reads back as its two ints and text joined by bars.
        assertTrue(read, read.contains("1|2|hello-plain"));
        assertTrue(read, read.contains("3|4|second"));
    }

    @Test
    public void eventIsKeptUntilTheEndpointTakesIt() throws Exception {
        StandInServer.start();
        StandInServer.failPath("/tracker/", 500);
        SdkAgent.appStarted(Host.app());
        Host.pump();
        SdkAgent.getEventTracker().sendEvent("kept");
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        // A failed send leaves a retry alarm; waiting for it means the attempt has happened.
        Host.await(() -> alarms.peekNextScheduledAlarm() != null);
        assertFalse(sentEvent("kept"));

        StandInServer.clearFailures();
        Host.fireAlarms();
        Host.await(() -> sentEvent("kept"));

        // An event the endpoint takes with 204 is not sent again with the next one.
        StandInServer.failPath("/tracker/", 204);
        SdkAgent.getEventTracker().sendEvent("once");
        Host.await(() -> sentEvent("once"));
        StandInServer.clearFailures();
        // Dropping earlier requests leaves only what is sent from here on, so a resend of once
        // would show.
        StandInServer.clearRequests();
        SdkAgent.getEventTracker().sendEvent("next");
        Host.await(() -> sentEvent("next"));
        assertFalse(sentEvent("once"));
    }

    private static boolean sentEvent(String name) {
        for (StandInServer.Request request : StandInServer.requests()) {
            // The quotes match the name as a whole JSON string, so kept would not match a longer
            // name starting with it.
            if (request.path.startsWith("/tracker/events") && request.body.contains("\"" + name + "\"")
                    && request.body.contains("dyl-tracker-app")) {
                return true;
            }
        }
        return false;
    }
}
