package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.dalrodex.playscapeapp.TestDalrodexApp;
import com.dalrodex.utils.MoDi;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.norrolio.logger.IsAliveService;
import com.norrolio.logger.PlatformRemoteLogger;
import com.norrolio.logger.RemoteLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import java.util.Map;

import norrolio.common.logger.LoggingService;
import norrolio.common.logger.OnLogAlarmReceiver;
import norrolio.common.services.analytics.IAnalytics;
import server.StandInServer;

/**
 * The remote logger's lines, their dump and upload (on demand, by alarm, on connectivity), the
 * keep-alive report, the crash handler and the Google Analytics copy.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteLoggerJobTest {

    /** Waits for an upload holding the text, then for the logger to be done with it. */
    private static void awaitUpload(String text) {
        // Requiring LoggingService to be idle as well means the logger has finished with the
        // upload before the test moves on.
        Host.await(() -> StandInServer.requests().stream()
                .anyMatch(r -> r.path.equals("/logger/upload") && r.body.contains(text)) && Host.idle(LoggingService.class));
    }

    @Test
    public void linesAreLoggedDumpedAndUploaded() throws Exception {
        // IsAliveService keeps its report count and last trigger time in preferences of this name.
        SharedPreferences isAlive = Host.app().getSharedPreferences("IsAliveService", Context.MODE_PRIVATE);
        // The keep-alive report made at start-up is uploaded with count 1; the count then reaches
        // 2.
        awaitUpload("/count=1");
        Host.await(() -> isAlive.getInt("count", 0) == 2 && isAlive.getLong("lastTimeTriggered", 0) > 0);

        RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_WARN, "Game", "cave entered");
        MoDi.getInjector(Host.app()).getInstance(IAnalytics.class).logAnalytics("menu/opened");
        // Each log entry is JSON that starts with the message under MS and the level under LL.
        assertTrue(Requests.remoteLog().contains("{\"MS\":\"cave entered\",\"LL\":\"WARN\""));
        // An analytics event is also written to the remote log at INFO, as "track:" followed by
        // the game prefix with the reporter id, then the event path.
        assertTrue(Requests.remoteLog().contains("{\"MS\":\"track:/game_standin-reporter-id/menu/opened\",\"LL\":\"INFO\""));
        boolean sentToAnalytics = false;
        for (Map<String, String> hit : GoogleAnalytics.getInstance(Host.app()).getHits()) {
            // Looks for a hit to the given tracking id whose action holds the logged text.
            sentToAnalytics |= "UA-00000000-2".equals(hit.get("tid")) && String.valueOf(hit.get("action")).contains("cave entered");
        }
        assertTrue(sentToAnalytics);
        RemoteLogger.dumpNow();
        awaitUpload("cave entered");
        // After a successful upload, the active log no longer holds the line.
        assertFalse(Requests.remoteLog().contains("cave entered"));

        // offline, a dump waits for its alarm; the connectivity change ships it, the alarm the next
        ConnectivityManager connectivity = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored once the offline dump has been
        // checked.
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // With mobile disconnected, the dump cannot upload and sets the deferred-dump alarm
        // instead.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_INFO, "Game", "level 1 offline");
        RemoteLogger.dumpNow();
        assertNotNull(Host.alarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP));
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // The connectivity broadcast is delivered through Host.pump, and the pending dump then
        // ships.
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pump();
        awaitUpload("level 1 offline");
        RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_INFO, "Game", "level 2");
        // Firing the alarm ships the line logged after the connectivity upload.
        Host.fireAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
        awaitUpload("level 2");

        // a failed upload keeps the log and sets the deferred dump at 10 s, the next failure's at 100 s; the alarm ships it
        StandInServer.failPath("/logger/upload", 500);
        RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_INFO, "Game", "level 3");
        RemoteLogger.dumpNow();
        Host.await(() -> Host.alarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP) != null);
        // Adding 500 ms before dividing rounds to the nearest second; for example, 9,700 ms left
        // gives (9700 + 500) / 1000 = 10.
        assertEquals(10, (Host.alarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP).triggerAtTime
                - SystemClock.elapsedRealtime() + 500) / 1000);
        Host.fireAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
        Host.await(() -> Host.alarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP) != null);
        assertEquals(100, (Host.alarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP).triggerAtTime
                - SystemClock.elapsedRealtime() + 500) / 1000);
        // Failed uploads are recorded too, so the requests are cleared to make awaitUpload match
        // only the upload that succeeds.
        StandInServer.clearFailures();
        StandInServer.clearRequests();
        Host.fireAlarm(OnLogAlarmReceiver.ACTION_ALARM_START_FROM_DEFERRED_DUMP);
        awaitUpload("level 3");

        // a start within the hour reports nothing; the alarm reports and re-arms an hour on
        ServiceController<IsAliveService> started = Robolectric.buildService(IsAliveService.class,
                new Intent(Host.app(), IsAliveService.class)).create().startCommand(0, 1);
        Host.await(() -> shadowOf(started.get()).isStoppedBySelf());
        assertEquals(2, isAlive.getInt("count", 0));
        long fired = System.currentTimeMillis();
        Host.fireAlarm(IsAliveService.class.getName());
        awaitUpload("/count=2");
        // The alarm is re-armed at least an hour after the moment it was fired.
        assertTrue(Host.alarm(IsAliveService.class.getName()).triggerAtTime >= fired + 3600 * 1000L);

        // a crash is logged and ends the process; a second one right after goes on to Android's handler
        Thread crash = new Thread(() -> {
            // The first uncaught exception goes to the crash handler, which logs it and kills the
            // process; nothing reaches TestDalrodexApp.sUncaught.
            throw new IllegalStateException("cave collapsed");
        });
        crash.start();
        crash.join();
        assertTrue(Requests.remoteLog().contains("CRASH - UNCAUGHT EXCEPTION message = cave collapsed"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(TestDalrodexApp.sUncaught.isEmpty());
        crash = new Thread(() -> {
            // The second crash, right after the first, is passed on to the default handler, which
            // TestDalrodexApp records in sUncaught.
            throw new IllegalStateException("cave collapsed again");
        });
        crash.start();
        crash.join();
        assertEquals("cave collapsed again", TestDalrodexApp.sUncaught.get(0).getMessage());
    }
}
