/*
 * Drives the catalog as a player would. It opens the catalog through the exchange manager and
 * checks the home grid, the welcome alert and the player's rank, XP and coins. It then checks the
 * settings menu, the category strip, the my-games and home filters, opening a game's page in two
 * ways, the missions drawer, the exit-game tutorial and the XP left after a mission. Most steps
 * wait on a condition through Screens.await before asserting. CATEGORIES gives the order each
 * category's games must show, and names() turns the grid's adapter items into the names these
 * checks compare.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.dalrodex.api.exchange.ExchangeManager;
import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.MoDi;
import com.facebook.unity.FBUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.controllers.AbstractMissionWallController.MissionWallEntry;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.GameCatalogView;

/** The catalog, as the game opens it and a player uses it. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /** The bootstrapped categories' games, in each category's order; Featured is the promoted one. */
    private static final Map<String, List<String>> CATEGORIES = new HashMap<String, List<String>>();
    static {
        // Each list is the whole order the grid must show once the strip reaches that category,
        // and the loop compares it with equals, so a change of order in the served data fails the
        // test. A game can sit in several categories: the first two lists hold the same two games
        // in reverse order.
        CATEGORIES.put("Action", Arrays.asList("Dyl", "Rocket Run"));
        CATEGORIES.put("Arcade", Arrays.asList("Rocket Run", "Dyl"));
        CATEGORIES.put("Puzzle", Arrays.asList("Tile Drop", "Word Hive"));
        CATEGORIES.put("Casual", Arrays.asList("Word Hive", "Tile Drop"));
        CATEGORIES.put("Sports", Arrays.asList("Goal Rush"));
    }

    @Test
    public void thePlayerBrowsesTheCatalog() throws Exception {
        // The game screen is launched first because it is the parent passed later to showDrawer
        // and showCatalog.
        Activity game = Screens.launch();
        ExchangeManager.getInstance().showCatalog();
        Activity catalog = Screens.next(Catalog.class);

        GridView grid = catalog.findViewById(R.id.gridview);
        // These are the home grid's games, in order, before any category is picked; the same list
        // must come back once the home button is tapped.
        List<String> promoted = Arrays.asList("Dyl", "Rocket Run", "Word Hive", "Goal Rush");
        // The names alone can match while tiles are still being built, so the condition also needs
        // the first tile to exist and be in the Showing state.
        Screens.await(() -> names(grid).equals(promoted) && Screens.tile(grid, "Dyl") != null
                && Screens.tile(grid, "Dyl").getViewState() == GameCatalogView.GameCatalogState.Showing);
        // The welcome alert is awaited on its own before its message is read, since it need not be
        // there when the grid is.
        Screens.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("New missions are waiting for you in Dyl. Have fun!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The rank and XP read here are the base for the last check, where rank 3 is reached from
        // 400 XP.
        assertEquals("2", Screens.text(catalog, R.id.pb_rankTextView));
        assertEquals("400", Screens.text(catalog, R.id.pb_xpValueTextView));
        assertEquals("120", Screens.text(catalog, R.id.pb_coinsValueTextView));
        Screens.assertWords(catalog, R.id.top_toolbar_playbox, R.id.top_toolbar_my_games, R.id.top_toolbar_categories,
                R.id.top_toolbar_settings, R.id.mission_wall_drawer_handle);

        // Settings opens a dialog whose list holds menu items; the latest dialog is taken, so no
        // other dialog may open between the click and the lookup.
        catalog.findViewById(R.id.top_toolbar_settings).performClick();
        ListView menu = Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals("Advanced settings", ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());

        // The strip turns through every category but the promoted one, each listing its games.
        catalog.findViewById(R.id.top_toolbar_categories).performClick();
        // The controller comes from the catalog's injector because its last used filter category
        // is how the test learns which category the strip has reached.
        CatalogController controller = MoDi.getInjector(catalog).getInstance(CatalogController.class);
        View strip = catalog.findViewById(R.id.categories_tabs);
        Set<String> seen = new HashSet<String>();
        // Each pass waits until the grid lists the current category's games in order, records the
        // category, then touches the strip's right edge to move on. After five passes the recorded
        // set must equal all five keys, so a touch that skips or repeats a category leaves one
        // missing and fails the assertion.
        for (int i = 0; i < CATEGORIES.size(); i++) {
            Screens.await(() -> CATEGORIES.get(controller.getLastUsedFilterCategory()).equals(names(grid)));
            seen.add(controller.getLastUsedFilterCategory());
            // Only an ACTION_DOWN is sent, one pixel inside the right edge and one pixel from the
            // top, with no up event; the strip must advance on that alone.
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, strip.getWidth() - 1, 1, 0));
        }
        assertEquals(CATEGORIES.keySet(), seen);
        // My games must list only the one installed game.
        catalog.findViewById(R.id.top_toolbar_my_games).performClick();
        Screens.await(() -> names(grid).equals(Arrays.asList("Dyl")));
        catalog.findViewById(R.id.top_toolbar_playbox).performClick();
        Screens.await(() -> names(grid).equals(promoted) && Screens.tile(grid, "Rocket Run") != null);

        // The tile's first child is tapped rather than the tile, so this goes through the tile's
        // own touch handling; the started page must carry the game's package.
        Screens.tap(Screens.tile(grid, "Rocket Run").getChildAt(0));
        assertEquals("com.mirenix.rocketrun", Screens.started(GamePageActivity.class)
                .getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY));
        // Chosen on the grid itself (the keyboard's Enter, accessibility), the game opens the same.
        shadowOf(Host.app()).getNextStartedActivity();
        // The position is Rocket Run's index in the promoted list, 1, which matches the tile
        // passed as the view.
        grid.performItemClick(Screens.tile(grid, "Rocket Run"), promoted.indexOf("Rocket Run"), 0);
        assertEquals("com.mirenix.rocketrun", Screens.started(GamePageActivity.class)
                .getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY));

        // The drawer opens on the missions and their rewards; a mission of an installed game launches it.
        DalrodexSdk.showDrawer(game, null);
        // The drawer opens a new catalog screen rather than reusing the one above.
        Activity drawer = Screens.next(Catalog.class);
        GridView missions = drawer.findViewById(R.id.MissionWallListView);
        // Five missions must be loaded and at least one row laid out, because the row checks below
        // read child 0.
        Screens.await(() -> ((SlidingDrawer) drawer.findViewById(R.id.mission_wall_drawer)).isOpened()
                && missions.getAdapter().getCount() == 5 && missions.getChildCount() > 0);
        Screens.assertWords(drawer, R.id.mission_wall_drawer_handle_dummy);
        // Each entry is rendered as title then XP/coins, and the list is compared whole, so both
        // values and adapter order are fixed.
        assertEquals(Arrays.asList("Long Flight 120/40", "Line Clearer 80/30", "Cave King 300/0", "Coin Collector 100/50",
                "First Cave 50/20"), Screens.items(missions, (MissionWallEntry entry) ->
                entry.getMission().getTitle() + " " + entry.getMission().getXp() + "/" + entry.getMission().getCoins()));
        View row = missions.getChildAt(0);
        assertEquals("120", ((TextView) row.findViewById(R.id.MissionWallXpValue)).getText().toString());
        // The coin cell must show the mission's 40 coins with a +5% note, while the XP cell above
        // shows the plain 120.
        assertEquals("40 (+5%)", ((TextView) row.findViewById(R.id.MissionWallCoinValue)).getText().toString());
        // Position 2 is Cave King, 300 XP and 0 coins; clicking it with a null view must start the
        // game activity with the game's package as launch source.
        missions.performItemClick(null, 2, 0);
        Intent launch = Screens.started(FBUnityPlayerActivity.class);
        assertNotNull("the game of the mission is launched", launch);
        assertEquals("com.mirenix.dyl", launch.getStringExtra("game.launch.source"));

        // Coming from the game's exit, the first catalog shows the tutorial and the next does not.
        Bundle exitGame = new Bundle();
        // The exit-game launch event is what brings the tutorial; the same bundle is passed both
        // times, so only whether it was shown before differs.
        exitGame.putString(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY, DalrodexSdk.LAUNCH_EVENT_EXIT_GAME);
        DalrodexSdk.showCatalog(game, exitGame);
        Activity first = Screens.next(Catalog.class);
        Screens.await(() -> first.findViewById(R.id.gt_award_flipper) != null);
        DalrodexSdk.showCatalog(game, exitGame);
        Activity second = Screens.next(Catalog.class);
        // Absence cannot be awaited, so the screen is settled first and only then is the flipper
        // checked missing.
        Screens.settle();
        assertNull(second.findViewById(R.id.gt_award_flipper));

        // Opened after a mission's 50 XP, the drawer shows the XP left to rank 3 (500) as it is now.
        Screens.unlockBadges("dyl_first_cave");
        ((SlidingDrawer) second.findViewById(R.id.mission_wall_drawer)).open();
        // Worked: rank 3 needs 500 XP, and the player had 400 plus the unlocked mission's 50, so
        // 500 - 450 = 50 remain. The drawer is opened on the existing screen, so the value must
        // reflect the unlock without a new catalog.
        assertEquals("50", Screens.text(second, R.id.mw_remaingXpTextView));
    }

    /**
     * These are the grid's adapter items as game names, in adapter order; every filter check
     * compares this list with equals, so order matters.
     */
    private static List<String> names(GridView grid) {
        return Screens.items(grid, (AppPresentation app) -> app.getName());
    }
}
