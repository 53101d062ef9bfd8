/*
 * Each test runs on a plain Application with a fresh injector, because setUp calls MoDi.reset.
 * This means every test gets its own GameNotificationsManager and SynchronizedPreferences. setUp
 * also installs a second game package besides this app. Tests steer the manager by writing keys
 * under PREFS into those preferences. They observe the results in the shadow notification tray and
 * in the alarm manager's scheduled alarms.
 */
package norrolio.common.services.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.SystemClock;

import com.dalrodex.utils.MoDi;
import com.mirenix.dyl.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import norrolio.common.services.preferences.SynchronizedPreferences;
import norrolio.common.services.sync.SyncAdapterProvider;

/** The rules game notifications rest on: the master election, the campaign's delays and conditions. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GameNotificationRulesTest {

    /**
     * Prefix of the manager's preference keys; the tests append names such as master.packagename,
     * service.version, sync.start.time and displayed.versioncode.
     */
    private static final String PREFS = "GameNotificationsManager.prefs.";
    private static final String OTHER_GAME = "com.norrolio.puzzlepals";
    /**
     * One hour in milliseconds, the unit of the campaign's delays.
     */
    private static final long HOUR = 3600000;
    // only the second notification's conditions hold: this game installed, Wordly Quest missing
    private static final String CAMPAIGN = "{\"config\":{\"minimumDelayHours\":1,\"delayBetweenNotificationsHours\":2,\"versionCode\":%d},"
            + "\"notifications\":[{\"title\":\"Coins\",\"msg\":\"m\",\"condition1\":\"installed\",\"packageName1\":\"com.norrolio.wordlyquest\",\"action\":\"market\"},"
            + "{\"title\":\"Get it\",\"msg\":\"m\",\"condition1\":\"installed\",\"packageName1\":\"com.mirenix.dyl\",\"condition2\":\"not_installed\","
            + "\"packageName2\":\"com.norrolio.wordlyquest\",\"action\":\"open_url\",\"url\":\"http://127.0.0.1:18089/console/welcome\"},"
            + "{\"title\":\"Play\",\"msg\":\"m\",\"condition1\":\"installed\",\"packageName1\":\"com.mirenix.dyl\",\"action\":\"dalrodex_main\"}]}";

    private GameNotificationsManager mManager;
    private SynchronizedPreferences mPrefs;
    private ShadowNotificationManager mTray;

    @Before
    public void setUp() {
        Application app = Host.app();
        Host.sign(app);
        PackageInfo otherGame = new PackageInfo();
        otherGame.packageName = OTHER_GAME;
        shadowOf(app.getPackageManager()).installPackage(otherGame);
        // Resetting before getInjector makes the manager and preferences below new for this test,
        // not ones kept from an earlier test.
        MoDi.reset();
        mManager = MoDi.getInjector(app).getInstance(GameNotificationsManager.class);
        mPrefs = MoDi.getInjector(app).getInstance(SynchronizedPreferences.class);
        mTray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void theMasterIsElectedAndKeptWhileItsAppIsInstalledAndCurrent() throws Exception {
        // start() alone elects no master; the election happens only when the init receiver's alarm
        // is sent.
        mManager.start();
        assertNull(mManager.getMasterPackageName());
        Host.alarmFor(GameNotificationInitReceiver.class, null).send();
        Host.pump();
        assertEquals("com.mirenix.dyl", mManager.getMasterPackageName());
        SyncAdapterProvider adapters = MoDi.getInjector(Host.app()).getInstance(SyncAdapterProvider.class);
        // After the election, exactly one adapter is registered in the Notifications category.
        assertEquals(1, adapters.getAdapters(SyncAdapterProvider.SyncAdapterCategory.Notifications).size());

        // A stored master that is installed is kept by start().
        mPrefs.put(PREFS + "master.packagename", OTHER_GAME);
        mManager.start();
        assertEquals(OTHER_GAME, mManager.getMasterPackageName());
        // Raising the stored service version makes start() drop the stored master and elect this
        // app again.
        mPrefs.put(PREFS + "service.version", 6);
        mManager.start();
        assertEquals("com.mirenix.dyl", mManager.getMasterPackageName());
    }

    @Test
    public void aCampaignWaitsForItsDelaysAndShowsTheFirstNotificationWhoseConditionsHold() {
        mManager.startMasterDecisionTree();
        mManager.setJson(String.format(CAMPAIGN, 1));
        // Nothing is shown before the campaign's one-hour minimum delay; a display alarm is set
        // one hour ahead instead.
        mManager.showNotifications();
        assertEquals(0, mTray.size());
        assertDisplayAlarmIn(HOUR);

        // Backdating the sync start by two hours puts the minimum delay in the past.
        mPrefs.put(PREFS + "sync.start.time", System.currentTimeMillis() - 2 * HOUR);
        // the next notifications sync brings nothing new; its success shows the stored campaign
        Host.app().sendBroadcast(new Intent("norrolio.common.components.sync.impl.SyncIntentService.ADAPTER_SUCCESS")
                .addCategory(Intent.CATEGORY_DEFAULT).setData(Uri.parse("package://com.mirenix.dyl"))
                .putExtra("adapter.class", GameNotificationsSyncAdapter.class.getName()));
        Host.pump();
        assertEquals(1, mTray.size());
        // The first notification is skipped because its condition fails, so the second, "Get it",
        // is shown.
        assertEquals("Get it", shadowOf(mTray.getAllNotifications().get(0)).getContentTitle());

        // Version 2 is a new campaign, but its two-hour gap since the last shown notification
        // holds it back: the tray stays at one and the alarm moves two hours ahead.
        mManager.setJson(String.format(CAMPAIGN, 2));
        mManager.showNotifications();
        assertEquals(1, mTray.size());
        assertDisplayAlarmIn(2 * HOUR);
    }

    @Test
    public void anInGameNotificationLeavesTheCampaignVersionAlone() throws Exception {
        // A displayed campaign version is preset, to check that the in-game notification does not
        // overwrite it.
        mPrefs.put(PREFS + "displayed.versioncode", 3);
        mManager.scheduleNotificationAlarm(new GameNotification("Energy", "full", Collections.<String>emptyList(), Collections.<String>emptyList(),
                Collections.<String>emptyList(), null, null, null, "energy", false, true), 0);
        // The alarm is found by receiver class and by a string ending in the notification's id,
        // "energy".
        Host.alarmFor(OnGameNotificationAlarmReceiver.class, "com.mirenix.dyl.in_game_notification.energy").send();
        Host.pump();
        assertEquals(1, mTray.size());
        assertEquals(3, mManager.getDisplayedVersionCode());
    }

    /**
     * Takes the last scheduled alarm whose saved intent has the display action, measured against
     * elapsed realtime. If there is none, the value stays -1 and the assert fails. It accepts up
     * to one minute below the target: for HOUR, anything from 3,540,001 to 3,600,000 ms passes.
     */
    private static void assertDisplayAlarmIn(long millis) {
        long in = -1;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (OnGameNotificationAlarmReceiver.ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                in = alarm.triggerAtTime - SystemClock.elapsedRealtime();
            }
        }
        assertTrue("display alarm in " + in, in > millis - 60000 && in <= millis);
    }
}
