/*
 * Uses one IAwardsManager from the injector to check the rank rules and the coin rules. The XP
 * thresholds decide the current and next rank. depositAmount and withdrawAmount return the new
 * balance, which is capped on deposit and checked against the balance on withdrawal.
 */
package norrolio.gameconsole.services.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dalrodex.utils.MoDi;
import com.mirenix.dyl.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.WithdrawException;

/** The rules of the player's account: ranks by XP (assets/ranks.json) and the coin bounds. */
@RunWith(RobolectricTestRunner.class)
public class AwardsRulesTest {

    @Test
    public void ranksFollowTheXpAndCoinsStayInBounds() throws Exception {
        IAwardsManager awards = MoDi.getInjector(Host.app()).getInstance(IAwardsManager.class);
        assertEquals("a new player", 100, awards.getExperiencePoints());
        awards.setExperiencePoints(499);
        // 499 XP is still rank 2, and the next rank needs 500.
        assertEquals(2, awards.getCurrentExperienceLevel().getRank());
        assertEquals(500, awards.getNextExperienceLevel().getRequiredExperience());
        awards.setExperiencePoints(500);
        // Exactly 500 XP reaches rank 3, so the threshold is inclusive.
        assertEquals(3, awards.getCurrentExperienceLevel().getRank());
        assertEquals(10, awards.getCurrentExperienceLevel().getBonusPercent());
        awards.setExperiencePoints(2000);
        assertEquals(5, awards.getCurrentExperienceLevel().getRank());
        assertNull("no rank above the top", awards.getNextExperienceLevel());

        awards.setCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID, 744990);
        // 744,990 plus 50 would be 745,040, which is capped to 745,000.
        assertEquals("the balance is capped", 745000, awards.depositAmount(IAwardsManager.DEFAULT_CURRENCY_ID, 50));
        // 745,000 minus 740,000 leaves 5,000.
        assertEquals(5000, awards.withdrawAmount(IAwardsManager.DEFAULT_CURRENCY_ID, 740000));
        try {
            // 5,001 is above the 5,000 balance, so the call throws and leaves the balance
            // unchanged.
            awards.withdrawAmount(IAwardsManager.DEFAULT_CURRENCY_ID, 5001);
            fail("a withdrawal above the balance");
        } catch (WithdrawException e) {
            assertEquals(5000, awards.getCoinBalance(IAwardsManager.DEFAULT_CURRENCY_ID));
        }
    }
}
