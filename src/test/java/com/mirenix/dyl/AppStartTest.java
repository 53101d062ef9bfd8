/*
 * Checks that starting the app under Robolectric brings up each startup path. The engine callback
 * gets the Application and the sync service is asked to schedule. The push and logger requests go
 * out, a reported event reaches the report lines, and an experiment lookup ends in a Unity
 * message.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrodex.abtesting.ExternalABTestingMethods;
import com.dalrodex.api.report.Report;
import com.dalrodex.playscapeapp.EngineStartupCallback;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norrolio.common.services.sync.impl.SyncIntentService;

/** The manifest's Application starts the kit. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void theApplicationStartsEveryPart() throws Exception {
        // assertSame needs the very Application object that the callback saw, not an equal one.
        assertSame(Host.app(), EngineStartupCallback.sStartedWith);
        boolean syncScheduled = false;
        for (Intent intent : shadowOf(Host.app()).getAllStartedServices()) {
            syncScheduled |= SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION.equals(intent.getAction());
        }
        assertTrue("the cross-promotion SDK schedules its sync", syncScheduled);

        Host.pump();
        // await pumps the looper and started services every 20 ms until both requests have been
        // seen, and fails after ten seconds.
        Host.await(() -> Requests.has("PUT", "/push/user/") && Requests.has("POST", "/logger/upload"));

        Report.reportEvent("started");
        assertTrue(Requests.reportLines().contains("standin-reporter-id\treportEvent\tstarted"));

        ExternalABTestingMethods.getExperimentByNameAsync("MainMenuLayout");
        Host.await(() -> !UnityPlayer.messages.isEmpty());
    }
}
