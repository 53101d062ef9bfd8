package com.mirenix.dyl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.MailslotService;
import norrolio.common.components.mailslot.impl.MailslotDatabase;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;
import norrolio.common.services.sync.impl.SyncIntentService;
import norrolio.gameconsole.bootstrap.MailslotCreationBootstrapper;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.messages.MessageCategories;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import server.StandInServer;

/**
 * The start's sync runs only the user data; the scheduled sync runs the catalog and missions
 * adapters against the server; a debug FORCE_SYNC syncs the named categories and restores the
 * blocked list.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {

    @Test
    public void theSyncBringsTheConsoleUpToDate() throws Exception {
        Host.launch();
        MoDi modules = MoDi.getInjector(Host.app());
        SyncService sync = modules.getInstance(SyncService.class);
        Host.await(() -> DalrodexSdk.sNotificationsSyncInitExecutor.isTerminated());
        Host.await(() -> Requests.has("GET", "/console/userdata/login"));
        Host.await(() -> sync.getBlockedCategories().isEmpty()); // released when the start's sync ends
        // The blocked list is empty, so the start's sync is over, yet no categories request was
        // made: the catalog adapter did not run at the start.
        assertFalse("the catalog waits for the scheduled sync", Requests.has("GET", "/console/categories"));

        // The mailslot is created before the alarm fires; messages() below reads only the rows
        // stored under this mailslot's name.
        modules.getInstance(MailslotService.class).createMailslot(MailslotCreationBootstrapper.MISSIONS_MAILSLOT, MessageCategories.DATAMODEL_CATEGORY);
        Host.pump();
        fireSyncAlarm();
        IAppRepository apps = modules.getInstance(IAppRepository.class);
        IMissionRepository missions = modules.getInstance(IMissionRepository.class);
        // Waits for exactly two messages: one for the updated rocketrun mission and one for the
        // new starhop mission, as asserted below.
        Host.await(() -> messages().size() == 2);

        byte[] served = Files.readAllBytes(Paths.get("stubs/server/data/console/images/_/_"));
        Application starHop = apps.getByExternalId("starhop");
        assertArrayEquals(served, apps.getThumbnail(starHop.getID()));
        assertTrue(starHop.getCategories().containsKey("Arcade"));
        Application wordHive = apps.getByExternalId("wordhive");
        assertEquals("Find the hidden words in the honeycomb. Now with a daily puzzle.", wordHive.getDescription());
        assertArrayEquals(served, apps.getThumbnail(wordHive.getID()));
        assertEquals(60, missions.get("rocketrun", "rocketrun_1000m").getCoins());
        // The order follows the ID sort in messages(): the update message was stored before the
        // new-mission message.
        assertEquals(Arrays.asList("MissionUpdatedMessage [" + missions.get("rocketrun", "rocketrun_1000m").getID() + "]",
                "NewMissionMessage [" + missions.get("starhop", "starhop_first_hop").getID() + "]"), messages());

        DalrodexSdk.setDebug(true);
        // Promotions is blocked beforehand, so the final wait can check that the forced sync
        // leaves exactly this category blocked.
        sync.disallowSyncOf(SyncAdapterCategory.Promotions);
        Host.pump();
        // Clearing here means the login check at the end sees only requests made after the
        // broadcast.
        StandInServer.clearRequests();
        Host.app().sendBroadcast(new Intent("FORCE_SYNC").putExtra("adapters", "Catalog"));
        // Idling the main looper delivers the broadcast, so services the receiver started appear
        // in the shadow's list.
        shadowOf(Looper.getMainLooper()).idle();
        boolean rescheduled = false;
        // Any started service carrying the periodic-schedule action counts; the OR keeps a match
        // found earlier in the list.
        for (Intent started : shadowOf(Host.app()).getAllStartedServices()) {
            rescheduled |= SyncIntentService.SCHEDULE_PERIODIC_SYNC_ACTION.equals(started.getAction());
        }
        assertTrue("the receiver reschedules the sync", rescheduled);
        Host.await(() -> Requests.has("GET", "/console/missions") && sync.getBlockedCategories().equals(Arrays.asList(SyncAdapterCategory.Promotions)));
        // No login request since the clear, so the forced Catalog sync did not run the user-data
        // sync.
        assertFalse(Requests.has("GET", "/console/userdata/login"));
    }

    /**
     * Sends the pending intent of every scheduled alarm whose saved intent targets
     * SyncIntentService and leaves other alarms alone. If none match, nothing fires.
     */
    private static void fireSyncAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Matches on the intent's component class name, not on its action.
            if (SyncIntentService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
        Host.pump();
    }

    /**
     * Opens the mailslot database and reads the DATA blob of each message in the missions
     * mailslot, sorted by ID. Each blob is deserialized and turned into its toString form, such as
     * "NewMissionMessage [id]".
     */
    private static List<String> messages() {
        List<String> read = new ArrayList<>();
        SQLiteDatabase db = new MailslotDatabase(Host.app(), null).getReadableDatabase();
        try (Cursor c = db.query("MESSAGE", new String[] {"DATA"}, "MAILSLOT = ?",
                new String[] {MailslotCreationBootstrapper.MISSIONS_MAILSLOT}, null, null, "ID")) {
            while (c.moveToNext()) {
                read.add(MailslotMessage.deserialize(c.getBlob(0)).toString());
            }
        }
        return read;
    }
}
