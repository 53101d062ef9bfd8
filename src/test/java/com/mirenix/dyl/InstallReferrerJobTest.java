/*
 * Sends the store's install referrer broadcast several times and checks what follows. The referrer
 * service must get exactly one request per successful send, and a marker file on external storage
 * records that send. The kit must keep the referrer for the remote logger, Google Analytics and
 * the launch report. A send the service refuses must be tried again on the next broadcast. The
 * count of requests to /v2/ws.php is the main measure throughout.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.norrolio.logger.PlatformRemoteLogger;
import com.norrolio.logger.RemoteLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/** The store's install referrer reaches LanneRo's web service once, and the kit keeps it. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerJobTest {

    private static final String REFERRER = "utm_source=lannero&utm_campaign=spring";

    @Test
    public void theReferrerIsSentOnceAndKept() throws Exception {
        // The marker file checked below sits on external storage, so storage is marked mounted
        // first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        install();
        Host.await(() -> lanneRoRequests() == 1);
        // The campaign from utm_campaign must appear in the query as mobtag.
        assertTrue(Requests.has("GET", "/v2/ws.php?mobtag=spring&campaign_action_id=558&"));
        Host.await(new File(Environment.getExternalStorageDirectory(), "LanneRo/" + Host.app().getPackageName())::exists);
        assertTrue(ShadowLog.getLogsForTag("LanneRoSDK").stream().anyMatch(log -> log.msg.startsWith("Send status OK")));

        assertEquals(REFERRER, RemoteLogger.getReferrer());
        RemoteLogger.log(PlatformRemoteLogger.LOG_LEVEL_WARN, "Game", "installed");
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(Host.app()).getHits();
        assertEquals("Google Analytics has the referrer", REFERRER, hits.get(hits.size() - 1).get("referrer"));
        Host.launch();
        assertTrue(Requests.reportLines().contains("standin-reporter-id\tlaunchReporter_onCreate\tSD=1/" + REFERRER));

        install();
        finishRequests(); // with the second broadcast
        // The marker from the first send is still there, so the count stays at one.
        assertEquals("the second broadcast sends nothing", 1, lanneRoRequests());

        // A report that the service fails is not marked sent, and the next broadcast sends it again.
        File sent = new File(Environment.getExternalStorageDirectory(), "LanneRo/" + Host.app().getPackageName());
        sent.delete();
        // Only the referrer path fails: failPath matches on the path without its query, and the
        // server answers 503 with no body.
        StandInServer.failPath("/v2/ws.php", 503);
        install();
        Host.await(() -> lanneRoRequests() == 2);
        finishRequests();
        // After the refused send the deleted marker must not come back; only a successful send may
        // write it.
        assertFalse(sent.exists());
        StandInServer.clearFailures();
        install();
        // With failures cleared, the next broadcast must send again and only then write the
        // marker.
        Host.await(() -> lanneRoRequests() == 3 && sent.exists());
    }

    /** Lets the request service's worker finish what it was given. */
    private static void finishRequests() {
        // Runs what is queued on loopers whose thread name contains ProcessCode, the request
        // service's worker, so the test does not depend on that thread's timing.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().contains("ProcessCode")) {
                shadowOf(looper).idle();
            }
        }
    }

    /** The store's broadcast to the installed game. */
    private static void install() {
        Host.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .setPackage(Host.app().getPackageName()).putExtra("referrer", REFERRER));
        Host.pump();
    }

    private static int lanneRoRequests() {
        int count = 0;
        // Request.path keeps the whole URI with its query, so a prefix match counts every request
        // to the endpoint whatever its parameters.
        for (StandInServer.Request request : StandInServer.requests()) {
            count += request.path.startsWith("/v2/ws.php") ? 1 : 0;
        }
        return count;
    }
}
