/*
 * Checks that a console game entry follows the device's packages. After bootstrap the game is
 * Remote. Registering a launcher activity for its package and delivering PACKAGE_ADDED makes it
 * Installed, and removing the package and delivering PACKAGE_REMOVED makes it Remote again. The
 * broadcast helper resolves receivers through the package manager and calls each one's onReceive
 * directly, asserting that PackageStateReceiverObservable is among them.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.common.PackageStateReceiverObservable;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;
import norrolio.gameconsole.services.IAppManager;

/** A game installed or removed on the device turns installed or not installed in the console. */
@RunWith(RobolectricTestRunner.class)
public class PackageWatcherTest {

    @Test
    public void theConsoleFollowsInstallsAndRemovals() throws Exception {
        Host.launch();
        // Waits for bootstrap so the repository read below holds the rocketrun entry.
        Host.await(DalrodexSdk::isBootstrapped);
        IReadableAppRepository games = MoDi.getInjector(Host.app()).getInstance(IAppManager.class).getLocalRepository();
        assertEquals(Application.State.Remote, games.getByPackage("com.mirenix.rocketrun").getState());

        ShadowPackageManager packages = shadowOf(Host.app().getPackageManager());
        ComponentName launcher = new ComponentName("com.mirenix.rocketrun", "com.mirenix.rocketrun.MainActivity");
        // The package gets a launcher activity with MAIN/LAUNCHER before PACKAGE_ADDED is
        // delivered, so the package manager already knows it when the receivers run.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        broadcast(Intent.ACTION_PACKAGE_ADDED);
        assertEquals(Application.State.Installed, games.getByPackage("com.mirenix.rocketrun").getState());

        // Both the activity and the package are gone before PACKAGE_REMOVED is delivered, so the
        // device no longer lists the game when the receivers run.
        packages.removeActivity(launcher);
        packages.removePackage("com.mirenix.rocketrun");
        broadcast(Intent.ACTION_PACKAGE_REMOVED);
        assertEquals(Application.State.Remote, games.getByPackage("com.mirenix.rocketrun").getState());
    }

    /**
     * Delivers the system's broadcast to the manifest's receivers for it, as Android does
     * (Robolectric's own delivery ignores the receivers' package: data filter).
     */
    private static void broadcast(String action) throws Exception {
        // The package: data URI is what a package-scheme filter matches, so the query returns the
        // manifest's receivers for package changes.
        Intent intent = new Intent(action, Uri.parse("package:com.mirenix.rocketrun"));
        List<ResolveInfo> receivers = Host.app().getPackageManager().queryBroadcastReceivers(intent, 0);
        boolean watched = false;
        for (ResolveInfo receiver : receivers) {
            watched |= PackageStateReceiverObservable.class.getName().equals(receiver.activityInfo.name);
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(Host.app(), intent);
        }
        assertTrue("the manifest declares the watcher", watched);
        Host.pump();
    }
}
