package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalrodex.publishingkit.R;
import com.facebook.unity.FBUnityPlayerActivity;
import com.norrolio.notifications.IGameNotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.notifications.GameNotification;
import norrolio.common.services.notifications.GameNotificationInitReceiver;
import norrolio.common.services.notifications.GameNotificationsManager;
import norrolio.common.services.notifications.OnGameNotificationAlarmReceiver;
import norrolio.common.services.preferences.SynchronizedPreferences;
import norrolio.common.services.sync.impl.SyncIntentService;

/**
 * After the start the app is elected master, downloads the campaign and shows the
 * notification whose conditions hold; a click opens the market. A package change elects again.
 * The game's own notifications are scheduled, shown when their alarm fires, and cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class GameNotificationsJobTest {

    @Test
    public void campaignAndInGameNotificationsReachTheTray() throws Exception {
        Application app = Host.app();
        ShadowNotificationManager tray = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // ten seconds after the start the manager starts; with no master known it elects later
        Host.await(() -> Host.alarmFor(GameNotificationInitReceiver.class, null) != null, 30000);
        // The alarm is fired by hand rather than waited for.
        Host.alarmFor(GameNotificationInitReceiver.class, null).send();
        Host.pump();
        GameNotificationsManager manager = DalrodexSdk.getNotificationsManager();
        // No other console game is present, so this app elects itself.
        assertEquals(app.getPackageName(), manager.getMasterPackageName());

        // The sync alarm starts the campaign download.
        Host.alarmFor(SyncIntentService.class, null).send();
        Host.await(() -> tray.size() > 0);
        Notification shown = tray.getAllNotifications().get(0);
        // Only one notification is posted, the one whose conditions hold.
        assertEquals(1, tray.size());
        assertEquals("A new game: Wordly Quest", shadowOf(shown).getContentTitle());
        // The request names this game.
        assertTrue(Requests.find("GET", "/console/notifications").path.contains("gn=dyl"));
        shown.contentIntent.send();
        // The click first opens an activity of the app, which then starts the market.
        Host.startNextActivity();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The referrer is URL-encoded: utm_source=dyl_notification, with "=" written as %3D.
        assertTrue(market.getDataString(), market.getDataString().contains("id=com.norrolio.wordlyquest&referrer=utm_source%3Ddyl_notification"));

        // the console game recorded as master (by itself, through this app's provider) is removed
        new SynchronizedPreferences(app).put("GameNotificationsManager.prefs.master.packagename", "com.norrolio.oldmaster");
        Host.deliverBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.norrolio.oldmaster")));
        // The recorded master's package is removed, so the app elects itself again.
        assertEquals(app.getPackageName(), manager.getMasterPackageName());

        IGameNotificationsManager inGame = DalrodexSdk.getNotificationsManager();
        // Delays are in milliseconds: 3600000 is one hour, 7200000 two hours.
        inGame.scheduleNotificationAlarm(inGame("energy", "Your energy is full"), 3600000);
        inGame.scheduleNotificationAlarm(inGame("bonus", "Your bonus is waiting"), 7200000);
        inGame.cancelNotificationAlarm("bonus");
        // Each alarm's action is the package name, then in_game_notification, then the
        // notification id; a cancelled one has no alarm left.
        assertNull(Host.alarmFor(OnGameNotificationAlarmReceiver.class, "com.mirenix.dyl.in_game_notification.bonus"));
        Host.alarmFor(OnGameNotificationAlarmReceiver.class, "com.mirenix.dyl.in_game_notification.energy").send();
        Host.pump();
        // The notification is posted under the hashCode of its id string.
        Notification energy = tray.getNotification("energy".hashCode());
        assertEquals("Your energy is full", shadowOf(energy).getContentTitle());
        energy.contentIntent.send();
        Host.startNextActivity();
        Intent game = shadowOf(app).getNextStartedActivity();
        assertEquals(FBUnityPlayerActivity.class.getName(), game.getComponent().getClassName());
        // The game is opened with the notification's id in its extras.
        assertEquals("energy", game.getStringExtra(GameNotificationsManager.NOTIFICATION_EXTRAS_KEY));

        // A newer campaign posted over an unclicked one: its click does its own action. Neither
        // names an icon, so the app's own is shown.
        manager.setJson(campaign(2, "dalrodex_main"));
        manager.showNotifications();
        manager.setJson(campaign(3, "market"));
        manager.showNotifications();
        // Both campaigns post under id 1, so the newer one replaces the older.
        Notification newest = tray.getNotification(1);
        assertEquals("Campaign 3", shadowOf(newest).getContentTitle());
        assertEquals(R.drawable.app_icon, newest.icon);
        newest.contentIntent.send();
        Host.startNextActivity();
        // The market action opens the page of the game named in the not-installed condition.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().contains("id=com.example.nosuchgame&"));
    }

    /** A campaign for players of this game who lack another; no icon, and no wait after the last one. */
    static String campaign(int version, String action) {
        // The version goes into both versionCode and the title, so the title shows which campaign
        // was posted.
        return "{\"config\": {\"minimumDelayHours\": 0, \"delayBetweenNotificationsHours\": -1, \"versionCode\": " + version + "},"
                + " \"notifications\": [{\"title\": \"Campaign " + version + "\", \"msg\": \"Come and see\","
                + " \"condition1\": \"installed\", \"packageName1\": \"com.mirenix.dyl\","
                + " \"condition2\": \"not_installed\", \"packageName2\": \"com.example.nosuchgame\", \"action\": \"" + action + "\"}]}";
    }

    /**
     * Only the title and the id differ between the game's notifications; the id names the alarm
     * and the notification.
     */
    private static GameNotification inGame(String id, String title) {
        return new GameNotification(title, "Come back and play", Collections.<String>emptyList(), Collections.<String>emptyList(),
                Collections.<String>emptyList(), null, "coins", null, id, false, true);
    }
}
