/*
 * Starts the public SDK through its lifecycle listener in a plain Application, with every
 * /console/ server path failing. It drives create, main-activity init, pause, start and exit in
 * that order. The console must then hold five games and five missions, the award mailslot must
 * exist, and at least one alarm must be scheduled.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import norrolio.common.components.mailslot.impl.MailslotDatabase;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.publicsdk.DalrodexPublicSdk;
import server.StandInServer;

/** A game without the kit's Application starts the cross-promotion SDK through its listener. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PublicSdkStartTest {

    @Test
    public void theListenerBootstrapsTheConsole() throws Exception {
        StandInServer.start();
        StandInServer.failPath("/console/", 503); // only the bootstrap from the assets fills the console
        DalrodexPublicSdk.DalrodexLifecycleListener sdk = DalrodexPublicSdk.getLifecycleListener(Host.app());
        sdk.onApplicationCreate();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // onMainActivityCreate hands back the init task, which the test runs itself with execute()
        // before the later lifecycle calls.
        DalrodexPublicSdk.DalrodexInitTask init = sdk.onMainActivityCreate(game);
        init.execute();
        sdk.onGamePause();
        sdk.onGameStart();
        sdk.onGameExit();
        Host.pump();

        MoDi modules = MoDi.getInjector(Host.app());
        // Since every /console/ request fails, these counts of five come from the bootstrap alone.
        assertEquals(5, modules.getInstance(IAppRepository.class).getAll(true).size());
        assertEquals(5, modules.getInstance(IMissionRepository.class).getAll().size());
        SQLiteDatabase mailslots = new MailslotDatabase(Host.app(), null).getReadableDatabase();
        Host.await(() -> DatabaseUtils.queryNumEntries(mailslots, "MAILSLOT", "NAME = ?", new String[] {"awardMailslot"}) == 1);
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        Host.await(() -> !shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
