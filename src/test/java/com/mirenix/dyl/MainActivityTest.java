/*
 * Launches the game's main activity and checks that its lifecycle reaches the kit. On resume, an
 * opt-in dialog shows and a resume report line is recorded. The ads config, install tracker and
 * user login requests are then awaited. After pause, stop and destroy, a pause report line is
 * recorded and a service has been started with the APP_CLOSED action.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.facebook.unity.FBUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The main activity's lifecycle reaches the kit's activity lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void theLifecycleReachesTheKit() throws Exception {
        ActivityController<FBUnityPlayerActivity> game = Host.launch();

        Dialog optIn = ShadowDialog.getLatestDialog();
        assertTrue("the opt-in dialog shows on resume", optIn != null && optIn.isShowing());
        assertTrue(Requests.reportLines().contains("standin-reporter-id\tlaunchReporter_onResume"));
        Host.await(() -> Requests.has("GET", "/ads/config") && Requests.has("POST", "/tracker/installs")
                && Requests.has("GET", "/console/userdata/login"));

        game.pause().stop().destroy();
        assertTrue(Requests.reportLines().contains("standin-reporter-id\tlaunchReporter_onPause"));
        // Every started service intent is scanned and the results are OR-ed together, so the close
        // intent counts wherever it falls in the list of starts.
        boolean closed = false;
        for (Intent intent : shadowOf(Host.app()).getAllStartedServices()) {
            closed |= "com.dalrito.sdk.APP_CLOSED".equals(intent.getAction());
        }
        assertTrue("the tracker hears of the close", closed);
    }
}
