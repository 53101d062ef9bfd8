package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SlidingDrawer;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.MoDi;
import com.facebook.unity.FBUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.views.impl.Catalog;

/**
 * Each button of the go-to menu closes the game dialog with its result code, which the catalog
 * acts on; and with no award waiting the award dialog goes on to the go-to menu.
 */
@RunWith(RobolectricTestRunner.class)
public class GoToMenuTest {

    /**
     * Kept in a field because choose() needs it, and it is replaced when a new catalog opens.
     */
    private Catalog mCatalog;

    @Test
    public void theCatalogActsOnEachChoice() throws Exception {
        Activity game = Screens.launch();
        DalrodexSdk.showCatalog(game, null);
        mCatalog = (Catalog) Screens.next(Catalog.class);
        GridView grid = mCatalog.findViewById(R.id.gridview);
        // Waits until Dyl is shown as installed, since going back to the game and to its missions
        // depend on it.
        Screens.await(() -> Screens.items(grid, (AppPresentation app) -> app.getName() + " " + app.getState())
                .contains("Dyl Installed"));

        // An award dialog that finds no award waiting (another screen took it): the tutorial, then the menu.
        Activity empty = Robolectric.buildActivity(GameDialogActivity.class, new Intent(game, GameDialogActivity.class)
                .putExtra(GameDialogActivity.DIALOG_LAUNCH_REASON, GameDialogActivity.POLL_AWARDS)).setup().get();
        // Taps go to the flipper's parent, which holds the tutorial.
        View tutorial = (View) empty.findViewById(R.id.gt_award_flipper).getParent();
        Screens.assertWords(empty, R.id.gt_close_ok_btn);
        // One tap per tutorial screen, three in all.
        for (int screen = 0; screen < 3; screen++) {
            Screens.tap(tutorial);
        }
        Screens.assertWords(empty, R.id.goto_menu_button_more_games, R.id.goto_menu_button_more_missions,
                R.id.goto_menu_button_more_missions_other_games, R.id.goto_menu_button_back_to_game);
        // A key-down of Back alone closes the dialog, with no result but RESULT_CANCELED.
        empty.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue("Back closes it", empty.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        choose(R.id.goto_menu_button_more_games, GameDialogActivity.RESULT_MORE_GAMES);
        assertEquals(DalrodexSdk.LAUNCH_EVENT_GOTO_MENU_MORE_GAMES,
                Screens.started(Catalog.class).getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY));
        choose(R.id.goto_menu_button_back_to_game, GameDialogActivity.RESULT_RETURN_TO_GAME);
        assertNotNull("back to the game", Screens.started(FBUnityPlayerActivity.class));
        choose(R.id.goto_menu_button_more_missions, GameDialogActivity.RESULT_MORE_MISSIONS);
        assertEquals("com.mirenix.dyl", Screens.started(GamePageActivity.class)
                .getStringExtra(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY));
        choose(R.id.goto_menu_button_more_missions_other_games, GameDialogActivity.RESULT_MORE_MISSIONS_IN_OTHER_GAMES);
        // These missions open in the catalog's own drawer, not in a new activity.
        Screens.await(() -> ((SlidingDrawer) mCatalog.findViewById(R.id.mission_wall_drawer)).isOpened());

        // Opened for a game the catalog does not hold, "more missions" and "back to game" open nothing.
        Bundle unknown = new Bundle();
        unknown.putString(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, "com.example.nosuchgame");
        // The catalog is opened for a package it does not hold.
        DalrodexSdk.showCatalog(game, unknown);
        mCatalog = (Catalog) Screens.next(Catalog.class);
        choose(R.id.goto_menu_button_more_missions, GameDialogActivity.RESULT_MORE_MISSIONS);
        // Nothing is started for a game the catalog does not hold.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
        choose(R.id.goto_menu_button_back_to_game, GameDialogActivity.RESULT_RETURN_TO_GAME);
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }

    /** Opens the go-to menu over the catalog, as its tutorial does at its end, and presses the button. */
    private void choose(int button, int resultCode) throws Exception {
        // Empties the queue of started activities, so the checks after this choice see only what
        // it opened.
        while (shadowOf(Host.app()).getNextStartedActivity() != null) {
            // the screens opened by the choice before
        }
        MoDi.getInjector(mCatalog).getInstance(CatalogController.class).openGotoMenu(true);
        Activity menu = Screens.next(GameDialogActivity.class);
        menu.findViewById(button).performClick();
        assertEquals(resultCode, shadowOf(menu).getResultCode());
        // The menu's result goes to the catalog, which acts on it.
        Screens.returnResult(mCatalog, menu);
    }
}
