/*
 * Drives the award dialog that opens over the game page. Each unlocked badge is shown as a mission
 * award in turn, then the level-up, then, with nothing left, the tutorial and the go-to menu. The
 * menu's result is handed back to the page, which must start the catalog with the matching launch
 * event.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.dalrodex.publishingkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.views.impl.Catalog;

/** The awards of completed missions, then the go-to menu, whose choice the game page acts on. */
@RunWith(RobolectricTestRunner.class)
public class GameDialogTest {

    @Test
    public void theAwardsShowOneByOneThenTheGoToMenu() throws Exception {
        Activity game = Screens.launch();
        // The server gave the player 400 XP (level 2, 5% more coins); three missions of the game bring
        // 450, 550 (level 3, 10%) and 850 XP.
        Screens.unlockBadges("dyl_first_cave", "dyl_100_coins", "dyl_cave_king");
        Screens.settle();
        DalrodexSdk.showGamePage(game, null);
        Activity page = Screens.next(GamePageActivity.class);
        Activity dialog = Screens.next(GameDialogActivity.class);

        // Worked from the note above: at 400 XP the bonus is 5%, so 20 coins earn 1 bonus coin,
        // and this mission's 50 XP makes 450.
        assertEquals(Arrays.asList("Mission completed!", "First Cave", "50", "20 +1 bonus coins (5%)"), texts(dialog,
                R.id.title_text, R.id.mission_title_text, R.id.mission_xp_text, R.id.mission_coins_text));
        Screens.assertWords(dialog, R.id.share_button, R.id.next_button);
        dialog.findViewById(R.id.next_button).performClick();
        // This mission's 100 XP lifts the total to 550, level 3, so its 50 coins already get the
        // 10% bonus: 5.
        assertEquals(Arrays.asList("Coin Collector", "100", "50 +5 bonus coins (10%)"), texts(dialog,
                R.id.mission_title_text, R.id.mission_xp_text, R.id.mission_coins_text));
        dialog.findViewById(R.id.next_button).performClick();
        // The last mission brings 300 XP (850 in all) and no coins, so the coins text shows only
        // 0.
        assertEquals(Arrays.asList("Cave King", "300", "0"), texts(dialog,
                R.id.mission_title_text, R.id.mission_xp_text, R.id.mission_coins_text));
        dialog.findViewById(R.id.next_button).performClick();
        // The level-up screen follows the last award, after level 3 was reached two awards
        // earlier.
        assertEquals(Arrays.asList("Level up!", "Level 3", "You are now a Seeker.", "You now get 10% more coins for every mission."),
                texts(dialog, R.id.title_text, R.id.level_up_title_text, R.id.level_up_desc_text, R.id.level_up_coins_bonus_text));
        Screens.assertWords(dialog, R.id.share_button, R.id.next_button);

        // No award is left: the tutorial shows its three screens, then the go-to menu.
        dialog.findViewById(R.id.next_button).performClick();
        // The tutorial is reached as the flipper's parent, and each tap moves on one of its three
        // screens.
        View tutorial = (View) dialog.findViewById(R.id.gt_award_flipper).getParent();
        for (int screen = 0; screen < 3; screen++) {
            Screens.tap(tutorial);
        }
        dialog.findViewById(R.id.goto_menu_button_more_games).performClick();
        // The dialog only records its result code; the page acts on it once returnResult hands it
        // back.
        assertEquals(GameDialogActivity.RESULT_MORE_GAMES, shadowOf(dialog).getResultCode());
        Screens.returnResult(page, dialog);
        assertEquals(DalrodexSdk.LAUNCH_EVENT_GOTO_MENU_MORE_GAMES,
                Screens.started(Catalog.class).getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY));
    }

    /**
     * Reads the text of each given view in order, so one assertEquals checks a whole screen with
     * ids and texts at matching positions.
     */
    private static List<String> texts(Activity activity, int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = Screens.text(activity, ids[i]);
        }
        return Arrays.asList(texts);
    }
}
