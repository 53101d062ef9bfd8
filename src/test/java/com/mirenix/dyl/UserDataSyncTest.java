/*
 * Runs four on-demand user-data syncs in a row, all sharing the counter done. Each call passes
 * done::incrementAndGet in one callback slot, then waits for the counter's next value. The first
 * and third calls use the third argument. The second and fourth use the fourth argument, while the
 * update path answers 503. The failed syncs are used only to capture what the client would post.
 * The start's sync is made to fail, so the badge gained on the device is still pending when the
 * first on-demand sync runs.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrodex.utils.MoDi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

import norrolio.common.DalrodexSdk;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.sync.UserDataDownSyncAdapter;
import norrolio.publicsdk.DalrodexPublicActions;
import server.StandInServer;

/**
 * An on-demand user-data sync logs in, posts what the player gained since the last sync and
 * applies the server's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDataSyncTest {

    @Test
    public void theUserDataGoUpAndTheServersTotalsComeDown() throws Exception {
        StandInServer.failPath("/console/userdata/", 503); // the start's sync cannot reach the account server
        Host.launch();
        Host.await(() -> DalrodexSdk.sNotificationsSyncInitExecutor.isTerminated());
        Host.await(() -> Requests.has("GET", "/console/userdata/login"));
        // The failure is lifted only once the start's sync has released its blocked categories, so
        // that sync cannot succeed late.
        Host.await(() -> DalrodexSdk.getSyncService().getBlockedCategories().isEmpty());
        StandInServer.clearFailures();
        MoDi modules = MoDi.getInjector(Host.app());
        IAwardsManager awards = modules.getInstance(IAwardsManager.class);
        IMissionRepository missions = modules.getInstance(IMissionRepository.class);
        DalrodexPublicActions.unlockBadge("dyl_first_cave"); // 50 XP and 20 coins on this device
        Host.await(() -> awards.getCoinBalance("dalrodex_coins") == 20);

        AtomicInteger done = new AtomicInteger();
        StandInServer.clearRequests();
        DalrodexSdk.requestUserSync(false, null, done::incrementAndGet, null, null, Integer.MAX_VALUE);
        Host.await(() -> done.get() == 1);
        JSONObject sent = new JSONObject(Requests.find("POST", "/console/userdata/update").body);
        assertEquals("standin-user", sent.getString("userId")); // from the login
        // Worked number: the 100 XP a new player starts with, plus the badge's 50.
        assertEquals(150, sent.getInt("xpToAdd")); // the first XP and the mission's
        assertEquals(20, sent.getInt("coinsToAdd"));
        assertEquals("dyl", sent.getJSONArray("missionsToUnlock").getJSONObject(0).getString("AppName"));
        assertEquals("dyl_first_cave", sent.getJSONArray("missionsToUnlock").getJSONObject(0).getString("MissionId"));
        // After the answer is applied, the balance and XP are the server's totals (140 coins, 450
        // XP), not the 20 coins earned on the device.
        assertEquals(140, awards.getCoinBalance("dalrodex_coins"));
        assertEquals(450, awards.getExperiencePoints());
        assertTrue("the server's unlock is applied", missions.get("tiledrop", "tiledrop_10_lines").isCompleted());

        StandInServer.clearRequests();
        // With the update failing, this sync's body is inspected but nothing comes back to apply.
        StandInServer.failPath("/console/userdata/update", 503);
        DalrodexSdk.requestUserSync(false, null, null, done::incrementAndGet, null, Integer.MAX_VALUE);
        Host.await(() -> done.get() == 2);
        sent = new JSONObject(Requests.find("POST", "/console/userdata/update").body);
        // All zeros: the gains posted by the successful sync were cleared, and nothing new was
        // gained since.
        assertEquals(0, sent.getInt("xpToAdd"));
        assertEquals(0, sent.getInt("coinsToAdd"));
        assertEquals(0, sent.getJSONArray("missionsToUnlock").length());
        assertTrue("the time of the last sync goes up", sent.getLong("timestamp") > 0);
        // The failed sync leaves the local balance unchanged at 140.
        assertEquals(140, awards.getCoinBalance("dalrodex_coins"));

        // While a sync's answer is applied, the player gains 5 coins and completes a mission:
        // both go up with the next sync.
        Mission tenLines = missions.get("tiledrop", "tiledrop_10_lines");
        // The mission is reset to not completed, so the server's unlock in the next sync updates
        // it again and fires the observer while the answer is applied.
        tenLines.setCompleted(false);
        missions.update(tenLines);
        Mission caveKing = missions.get("dyl", "dyl_cave_king");
        // The observer reacts only to updates of tiledrop_10_lines. It adds 5 coins and queues
        // dyl_cave_king as completed on the down-sync adapter.
        missions.registerObserver((repo, change) -> {
            if (change.getAction() == ListChangedEventArgs.Action.Update
                    && "tiledrop_10_lines".equals(((Mission) change.getFirstAffected()).getBadgeId())) {
                awards.setCoinBalance("dalrodex_coins", awards.getCoinBalance("dalrodex_coins") + 5);
                modules.getInstance(UserDataDownSyncAdapter.class).addCompletedMission(caveKing);
            }
        });
        StandInServer.clearFailures();
        // This sync succeeds; applying its answer triggers the observer above.
        DalrodexSdk.requestUserSync(false, null, done::incrementAndGet, null, null, Integer.MAX_VALUE);
        Host.await(() -> done.get() == 3);
        StandInServer.clearRequests();
        // The update fails again, so the fourth body shows what was left pending after the third
        // sync.
        StandInServer.failPath("/console/userdata/update", 503);
        DalrodexSdk.requestUserSync(false, null, null, done::incrementAndGet, null, Integer.MAX_VALUE);
        Host.await(() -> done.get() == 4);
        sent = new JSONObject(Requests.find("POST", "/console/userdata/update").body);
        // Exactly the 5 coins and one mission gained during the apply remain. The third sync's
        // clearing did not drop them.
        assertEquals(5, sent.getInt("coinsToAdd"));
        assertEquals(1, sent.getJSONArray("missionsToUnlock").length());
        assertEquals("dyl_cave_king", sent.getJSONArray("missionsToUnlock").getJSONObject(0).getString("MissionId"));
    }
}
