/*
 * Builds SyncIntentService directly and drives it by hand. sync() calls syncNow, then run() passes
 * the next started-service intent to onHandleIntent, so the engine's work happens inside the test
 * call. Two counting adapters are registered under Catalog and Promotions; they record their runs
 * and can be made to fail. The next alarm's trigger time shows when the engine plans the next
 * sync. Each test starts from a reset injector with the configuration pinned in @Before.
 */
package norrolio.common.services.sync.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.MoDi;
import com.mirenix.dyl.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import norrolio.common.services.sync.ILockSyncProvider;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;
import norrolio.common.services.sync.SyncService;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;

/** The rules of the sync engine: first schedule, throttle, back-off and the blocked categories. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SyncRulesTest {

    private SyncService mSync;
    private SyncIntentService mService;
    private final Adapter mCatalog = new Adapter();
    private final Adapter mPromotions = new Adapter();

    @Before
    public void startTheEngine() {
        MoDi.reset();
        MoDi modules = MoDi.getInjector(Host.app());
        // the kit's settings without the random delay: 2 min first retry, factor 1.5, at most
        // 300 min, 2 min between syncs, a day between periodic syncs, a week of inactivity, 12 s
        // first delay
        modules.getInstance(SyncIntentService.Configurator.class).setConfiguration(2, 1.5f, 300, 0, 1, 2, 1500, 10080, 12);
        modules.getInstance(SyncAdapterProvider.class).registerSyncAdapter(mCatalog, SyncAdapterCategory.Catalog);
        modules.getInstance(SyncAdapterProvider.class).registerSyncAdapter(mPromotions, SyncAdapterCategory.Promotions);
        mSync = modules.getInstance(SyncService.class);
        // The service is only created, never started by the framework; run() feeds it each intent
        // the sync service starts.
        mService = Robolectric.buildService(SyncIntentService.class).create().get();
    }

    @Test
    public void syncsWaitBetweenAttemptsAndBackOffAfterFailures() {
        mSync.schedulePeriodicSync();
        // Handles the intent that schedulePeriodicSync started.
        run();
        assertDue(60); // the first periodic sync: not before a minute

        sync(false);
        // The second unforced sync comes within two minutes of the first, so the catalog adapter
        // does not run again.
        sync(false);
        assertEquals("two minutes between attempts", 1, mCatalog.runs);
        sync(true);
        assertEquals("a forced sync skips the wait", 2, mCatalog.runs);

        mCatalog.fails = true;
        sync(true);
        // First failure: the retry is due after the 2-minute first delay, which is 120 s.
        assertDue(120);
        sync(true);
        // Second failure: 2 minutes times the 1.5 factor gives 3 minutes, which is 180 s.
        assertDue(180);
    }

    @Test
    public void aSyncKeepsTheBlockedCategoriesBlocked() {
        mSync.disallowSyncOf(SyncAdapterCategory.Promotions);
        sync(true);
        assertEquals(1, mCatalog.runs);
        assertEquals(0, mPromotions.runs);
        // After the sync, UserDataUp is blocked too, listed after the category the test blocked.
        assertEquals(Arrays.asList(SyncAdapterCategory.Promotions, SyncAdapterCategory.UserDataUp), mSync.getBlockedCategories());

        mSync.allowSyncOf(SyncAdapterCategory.Promotions);
        sync(true);
        assertEquals(1, mCatalog.runs);
        assertEquals(1, mPromotions.runs);
    }

    @Test
    public void theSyncAndTheConsoleStorageShareOneLock() {
        MoDi modules = MoDi.getInjector(Host.app());
        assertSame(modules.getInstance(IConsoleStorageProvider.class).getSyncLock(), modules.getInstance(ILockSyncProvider.class).getSyncLock());
    }

    private void sync(boolean force) {
        mSync.syncNow(1, force, 10000);
        run();
    }

    /** Handles the intent the sync service sent, as Android's IntentService would. */
    private void run() {
        // Takes the next intent the sync service asked to start, in the order they were started.
        Intent intent = shadowOf(Host.app()).getNextStartedService();
        mService.onHandleIntent(intent);
    }

    private static void assertDue(long seconds) {
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        // The trigger time is compared with wall-clock time. The window excludes the lower bound,
        // so assertDue(120) passes for 119,001 to 120,000 ms.
        long in = shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue("due in " + in + " ms", in > (seconds - 1) * 1000 && in <= seconds * 1000);
    }

    /**
     * A stub adapter: it counts its calls, reports failure whenever fails is set, and is not
     * limited to active users.
     */
    private static class Adapter implements SyncAdapter {
        int runs;
        boolean fails;

        @Override
        public boolean sync(Countdown timeout) {
            runs++;
            return !fails;
        }

        @Override
        public String getAdapterName() {
            return "test";
        }

        @Override
        public boolean isForActiveUsersOnly() {
            return false;
        }
    }
}
