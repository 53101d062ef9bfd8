/*
 * Repeats the lifecycle check for a game whose launcher is FBUnityPlayerNativeActivity. It rewires
 * the shadow package manager so the native player carries the MAIN/LAUNCHER filter, runs that
 * activity through setup and pause, and checks that both report lines were recorded and the opt-in
 * dialog shows.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.unity.FBUnityPlayerActivity;
import com.facebook.unity.FBUnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The main activity's lifecycle reaches the kit, also for a game whose launcher is the native Unity player. */
@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {

    @Test
    public void theNativePlayerReachesTheKitToo() throws Exception {
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        ComponentName nativePlayer = new ComponentName(Host.app(), FBUnityPlayerNativeActivity.class);
        // The regular player is removed before the native one is registered, so the regular player
        // no longer answers the launcher filter added below.
        pm.removeActivity(new ComponentName(Host.app(), FBUnityPlayerActivity.class));
        pm.addActivityIfNotPresent(nativePlayer);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(nativePlayer, launcher);

        // Robolectric's setup() drives create, start and resume, so the single pause() after it
        // gives one resume report and one pause report.
        Robolectric.buildActivity(FBUnityPlayerNativeActivity.class).setup().pause();
        Host.pump();

        assertTrue(Requests.reportLines().contains("standin-reporter-id\tlaunchReporter_onResume"));
        assertTrue(Requests.reportLines().contains("standin-reporter-id\tlaunchReporter_onPause"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
