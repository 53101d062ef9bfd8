/*
 * Checks the game's social client against the console app's service. First, with no console
 * package installed, SocialService2 throws NoServiceInstalledException. The test then installs a
 * package under the console's name and routes binding to that service through a plain Binder that
 * forwards each transaction, so calls go through parcels. It also registers the cloud-variable
 * provider. It then exercises badges, scores, coins and cloud variables through the connected
 * client, and shared and game variables through SocialService2.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import console.ConsoleSocialService;
import norrolio.gameconsole.services.IGameSocialService;
import norrolio.gameconsole.services.KeyNotFoundException;
import norrolio.gameconsole.services.NoServiceInstalledException;
import norrolio.gameconsole.services.SocialService2;
import norrolio.gameconsole.services.SocialServiceFactory;

/**
 * The game's social client reaches the console app's service (badges, scores, coins, cloud
 * variables) and its cloud provider; without the console app it says so.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialServiceJobTest {

    /**
     * Set by the connection callback on the main looper, and read once that looper has run.
     */
    private IGameSocialService mConnected;

    @Test
    public void theClientTalksToTheConsoleApp() throws Exception {
        Application app = Host.app();
        try {
            // At this point no package of the console's name is installed.
            new SocialService2(app).getSharedCloudVariable("volume");
            fail("no console app is installed");
        } catch (NoServiceInstalledException expected) {
        }

        // the console app is installed; its service answers from its own process, so the client
        // gets a remote binder
        PackageInfo consoleApp = new PackageInfo();
        consoleApp.packageName = SocialServiceFactory.DALRODEX_PACKAGE_NAME;
        shadowOf(app.getPackageManager()).installPackage(consoleApp);
        // The real service's binder, which the wrapper below forwards to.
        IBinder service = Robolectric.buildService(ConsoleSocialService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(SocialServiceFactory.DALRODEX_PACKAGE_NAME, "norrolio.gameconsole.services.impl.SocialService"),
                new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                        return service.transact(code, data, reply, flags);
                    }
                });
        // The provider is created under this authority so the client's cloud calls can reach it.
        Robolectric.buildContentProvider(ConsoleSocialService.CloudProvider.class).create("norrolio.gameconsole.services.contentprovider.persistent");

        // getSocialService returns true here; the connection itself arrives later through the
        // callback.
        assertTrue(SocialServiceFactory.getSocialService(app, new SocialServiceFactory.IConnectionCallback() {
            @Override
            public void onServiceConnected(IGameSocialService connected) {
                mConnected = connected;
            }

            @Override
            public void onServiceDisconnected() {
                mConnected = null;
            }
        }));
        // Running the main looper delivers onServiceConnected, and only after that is mConnected
        // set.
        shadowOf(Looper.getMainLooper()).idle();
        IGameSocialService social = mConnected;
        social.setGameUID(app.getPackageName());
        social.unlockBadge("dyl_first_cave");
        assertTrue(social.isBadgeUnlocked("dyl_first_cave"));
        assertFalse(social.isBadgeUnlocked("dyl_100_coins"));
        assertTrue(social.isBadgeEnabled("dyl_100_coins"));
        social.submitScore(1, 120);
        // A lower second score leaves the high score at 120.
        social.submitScore(1, 80);
        assertEquals(120, social.getHighScore(1));
        social.earnCoins(50);
        assertTrue(social.spendCoins(20));
        // The balance is 50 earned minus 20 spent, so 30; spending 100 is refused and the balance
        // stays 30.
        assertFalse(social.spendCoins(100));
        assertEquals(30, social.queryCoinBalance());
        social.setCloudVar("level", 3f);
        assertEquals(3f, social.getCloudVar("level"), 0f);
        try {
            social.getCloudVar("stars");
            fail("no such cloud variable yet");
        } catch (KeyNotFoundException expected) {
        }
        // The console names the game it starts in this extra, which the service reads back as the
        // game's uid.
        Intent startedByConsole = new Intent().putExtra(SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY, app.getPackageName());
        assertEquals(app.getPackageName(), social.getGameUidFromStartingIntent(startedByConsole));

        SocialService2 console = new SocialService2(app);
        // With true, the value is read back as a shared variable.
        console.setAllCloudVariables(Collections.singletonMap("volume", 0.5f), true);
        assertEquals(0.5f, console.getSharedCloudVariable("volume"), 0f);
        // With false, the value is read back through the game client's getCloudVar.
        console.setAllCloudVariables(Collections.singletonMap("stars", 4f), false);
        assertEquals(4f, social.getCloudVar("stars"), 0f);
        // Releases the client's connection at the end of the test.
        SocialServiceFactory.releaseSocialService(app);
    }
}
