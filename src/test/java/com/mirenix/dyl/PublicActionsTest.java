/*
 * Exercises the public actions against a device-only account, with the server's userdata paths
 * failing. It deposits coins and charges them through the callback and sync forms. It unlocks a
 * badge and checks XP, level, bonus coins and the queued award messages. It then opens the console
 * screens and sets a cloud variable. The callback charge writes its outcome into a shared static
 * reference, which the charge helper resets and then awaits.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dalrodex.utils.MoDi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.common.components.mailslot.impl.MailslotDatabase;
import norrolio.common.services.account.IAccountService;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.publicsdk.ChargeCoinsCallback;
import norrolio.publicsdk.DalrodexPublicActions;
import server.StandInServer;

/** The game's public actions change and report the player's coins and badges, and open the console. */
@RunWith(RobolectricTestRunner.class)
public class PublicActionsTest {

    /**
     * Holds the outcome text of the last callback charge. It is reset to null before each charge,
     * so awaiting a non-null value waits for that charge's callback only.
     */
    private static final AtomicReference<String> sCharge = new AtomicReference<>();

    @Test
    public void theGameSpendsEarnsAndUnlocks() throws Exception {
        StandInServer.failPath("/console/userdata/", 503); // no server totals: the account is the device's
        Activity game = Host.launch().get();
        Host.await(() -> Requests.has("GET", "/console/userdata/login"));
        // Coin actions start only after the sync service reports no blocked categories.
        Host.await(() -> DalrodexSdk.getSyncService().getBlockedCategories().isEmpty());

        DalrodexPublicActions.depositCoins(200);
        Host.await(() -> DalrodexPublicActions.queryCoinBalance() == 200);
        charge(30);
        assertEquals("paid 30 dalrodex_coins", sCharge.get());
        // 500 exceeds the 170 left after the 30 charge (200 - 30), so onFail is called.
        charge(500);
        assertEquals("refused 500 dalrodex_coins", sCharge.get());
        // The zero charge runs on its own thread with a 10-second bound, so a call that blocked
        // waiting for a callback would fail the test by timeout instead of hanging it.
        assertFalse(Executors.newSingleThreadExecutor().submit(() -> DalrodexPublicActions.chargeCoinsSync(0, "nothing"))
                .get(10, TimeUnit.SECONDS)); // answers at once instead of waiting for a callback
        assertTrue(DalrodexPublicActions.chargeCoinsSync(20, "shield"));
        // 200 - 30 - 20 leaves 150, since the refused 500 and the zero charge took nothing.
        assertEquals(150, DalrodexPublicActions.queryCoinBalance());

        DalrodexPublicActions.unlockBadge("dyl_100_coins"); // 100 XP: 200 is rank 2, whose bonus is 5%
        SQLiteDatabase mailslots = new MailslotDatabase(Host.app(), null).getReadableDatabase();
        // Three MESSAGE rows in awardMailslot are awaited as the sign that the unlock has been
        // processed before the account is read.
        Host.await(() -> DatabaseUtils.queryNumEntries(mailslots, "MESSAGE", "MAILSLOT = ?", new String[] {"awardMailslot"}) == 3);
        assertTrue(DalrodexPublicActions.isBadgeUnlocked("dyl_100_coins"));
        IAccountService account = DalrodexSdk.getAccountService();
        assertEquals(200, account.getPlayerXp());
        assertEquals(2, account.getPlayerLevel());
        assertEquals(150 + 53, DalrodexPublicActions.queryCoinBalance());
        IAwardsManager awards = MoDi.getInjector(Host.app()).getInstance(IAwardsManager.class);
        AtomicBoolean polled = new AtomicBoolean();
        // getPolledAwards is read only after the first callback has run, and it is copied into a
        // list so its entries can be taken by index.
        awards.pollForAwards(() -> polled.set(true), null);
        Host.await(polled::get);
        List<MailslotMessage> queued = new ArrayList<>(awards.getPolledAwards());
        assertEquals(5, ((MissionCompletedMessage) queued.get(0)).BonusPercent);
        assertEquals(2, ((LevelUpMessage) queued.get(1)).ToLevel);

        DalrodexPublicActions.showCatalog(game);
        // Each check directly follows its own show action, so the next started activity belongs to
        // that action.
        assertEquals(Catalog.class, Host.startNextActivity().getClass());
        DalrodexPublicActions.showDrawer(game);
        Activity drawer = Host.startNextActivity();
        assertTrue(drawer instanceof Catalog && drawer.getIntent().getBooleanExtra("openMissionWall", false));
        DalrodexPublicActions.showGamePage(game);
        assertEquals(GamePageActivity.class, Host.startNextActivity().getClass());

        account.setCloudVariable("best_run", 1200f);
        assertEquals(1200f, account.getCloudVariable("best_run"), 0f);
        IAppManager apps = MoDi.getInjector(Host.app()).getInstance(IAppManager.class);
        ICloudVariableRepository cloud = MoDi.getInjector(Host.app()).getInstance(ICloudVariableRepository.class);
        // With the userdata paths failing, the value is readable through the account, yet the
        // cloud repository has no GAME:best_run value for the rocketrun game.
        assertFalse(cloud.hasCloudValue(apps.getLocalRepository().getByExternalId("rocketrun"), "GAME:best_run"));
    }

    /**
     * Runs one callback charge with the item name "sword" and waits until the callback has written
     * its outcome. The text uses the amount and currency type passed to the callback, not the
     * amount asked for.
     */
    private static void charge(int amount) {
        sCharge.set(null);
        DalrodexPublicActions.chargeCoins(amount, "sword", new ChargeCoinsCallback() {
            @Override
            public void onSuccess(String transactionId, int amount, String currencyType) {
                sCharge.set("paid " + amount + " " + currencyType);
            }

            @Override
            public void onFail(String transactionId, int amount, String currencyType) {
                sCharge.set("refused " + amount + " " + currencyType);
            }
        });
        Host.await(() -> sCharge.get() != null);
    }
}
