package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import server.StandInServer;

/** A game whose settings enable the remotely controlled variables gets them as cloud variables. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteVarsSyncTest {

    @Test
    public void theServersVariablesBecomeCloudVariables() throws Exception {
        StandInServer.start();
        DalrodexSdk.Settings settings = new DalrodexSdk.Settings(); // as the game fills it
        settings.remotelyControlledVarsEnabled = true;
        settings.gameId = "dyl";
        settings.remotelyControlledVarsDownloadUri = "http://127.0.0.1:18089/console/remotevars";
        settings.catalogCategory = "Featured";
        settings.initDelaySeconds = 6;
        settings.initialFailureDelayMin = 2;
        settings.failureRecedeFactor = 1.5f;
        settings.maxFailureDelayMin = 300;
        settings.maxRandomDelaySec = 60;
        settings.minMinutesBetweenSyncs = 2;
        settings.periodicSyncMinutes = 1500;
        settings.maxMinutesFromLastLaunch = 10080;
        // The lifecycle start with the settings comes before init, which is given the category the
        // sync must handle.
        DalrodexSdk.getLifecycleListener().onApplicationStart(Host.app(), settings);
        // get() blocks until init has finished.
        DalrodexSdk.init(Host.app(), 1000, Arrays.asList(SyncAdapterCategory.RemotelyControlledVars)).get();
        // the init's sync ran the user data only; when it ends, the variables are no longer blocked
        Host.await(() -> !DalrodexSdk.getSyncService().getBlockedCategories().contains(SyncAdapterCategory.RemotelyControlledVars));

        // The sync is asked for only once the category is unblocked, so that it includes the
        // variables.
        DalrodexSdk.getSyncService().syncNow(1, true, 10000);
        // The first download asks from timestamp 0 with the gameId set in the settings.
        Host.await(() -> Requests.has("GET", "/console/remotevars?timestamp=0&gameId=dyl"));
        // Two variables are expected: the game's max_lives and the mandatory-update flag.
        Host.await(() -> cloudVariables().size() == 2);
        assertEquals(5f, cloudVariables().get("GAME:max_lives@1"), 0f);
        assertEquals(0f, cloudVariables().get("@@UPDATE_IS_MANDATORY"), 0f);
    }

    /**
     * The checked exception is wrapped in an AssertionError so the lambdas passed to Host.await
     * can call this method.
     */
    private static Map<String, Float> cloudVariables() {
        try {
            return DalrodexSdk.getAccountService().getAllCloudVariables();
        } catch (ApplicationNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
