/*
 * Opens the game page in two ways and checks what its action button does. For this game, which is
 * installed, it shows the title and description and Play starts the game, while its logo and
 * all-games buttons open the catalog. For a game picked from the catalog and not installed,
 * Install opens its market page. Then come three cases where the page closes itself: a package the
 * catalog lacks, an empty package name, and a campaign notification whose action is game_page,
 * after which the catalog opens instead.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalrodex.publishingkit.R;
import com.facebook.unity.FBUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.views.impl.Catalog;

/** The game page, opened by the game and from the catalog. */
@RunWith(RobolectricTestRunner.class)
public class GamePageTest {

    @Test
    public void thePageShowsTheGameAndPlaysOrInstallsIt() throws Exception {
        Activity game = Screens.launch();
        // With a null bundle the page shown is this game's own, as the title below confirms.
        DalrodexSdk.showGamePage(game, null);
        Activity page = Screens.next(GamePageActivity.class);

        // The game's own page: it is installed, so Play launches it.
        Screens.await(() -> ((ImageView) page.findViewById(R.id.game_page_image)).getDrawable() != null);
        assertEquals("Dyl", Screens.text(page, R.id.game_page_game_title));
        assertEquals("Guide Dyl through the caves and collect every coin.", Screens.text(page, R.id.game_page_game_description));
        // The background selector tells Play from Install: the play selector here, the install
        // selector for a game not installed.
        assertEquals(R.drawable.game_page_play_button_selector, background(page));
        Screens.assertWords(page, R.id.logo, R.id.all_games_button);
        page.findViewById(R.id.game_page_action).performClick();
        Intent play = Screens.started(FBUnityPlayerActivity.class);
        assertNotNull("Play launches the game", play);
        assertEquals("com.mirenix.dyl", play.getStringExtra("game.launch.source"));
        page.findViewById(R.id.all_games_button).performClick();
        assertNotNull("More games opens the catalog", Screens.started(Catalog.class));
        // Pops the catalog start left by the all-games click, so the next catalog taken is the one
        // the logo opens.
        shadowOf(Host.app()).getNextStartedActivity();
        page.findViewById(R.id.logo).performClick();
        Catalog catalog = (Catalog) Screens.next(Catalog.class);

        // From the catalog, a game that is not installed: Install opens its page in the market.
        GridView grid = catalog.findViewById(R.id.gridview);
        Screens.await(() -> Screens.tile(grid, "Rocket Run") != null);
        Screens.tap(Screens.tile(grid, "Rocket Run").getChildAt(0));
        Activity remote = Screens.next(GamePageActivity.class);
        assertEquals("Rocket Run", Screens.text(remote, R.id.game_page_game_title));
        assertEquals(R.drawable.game_page_install_button_selector, background(remote));
        remote.findViewById(R.id.game_page_action).performClick();
        Intent market = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market link must name the game's package and go on with more query parameters, hence
        // the trailing &.
        assertTrue(market.getDataString(), market.getDataString().startsWith(
                "https://play.google.com/store/apps/details?id=com.mirenix.rocketrun&"));

        // The page of a game the catalog does not hold closes at once.
        Bundle unknown = new Bundle();
        unknown.putString(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, "com.example.nosuchgame");
        DalrodexSdk.showGamePage(game, unknown);
        // The unknown package is caught after the page is made: it is already finishing when
        // taken.
        assertTrue(Screens.next(GamePageActivity.class).isFinishing());
        // So does one opened with an empty package name, as soon as it is created.
        unknown.putString(DalrodexSdk.BUNDLED_PACKAGE_NAME_KEY, "");
        DalrodexSdk.showGamePage(game, unknown);
        Intent empty = shadowOf(Host.app()).getNextStartedActivity();
        // Built by hand and only created, this page shows it finishes within onCreate itself.
        assertTrue(Robolectric.buildActivity(GamePageActivity.class, empty).create().get().isFinishing());
        // So does one that a campaign notification opens, and the catalog opens in its place.
        DalrodexSdk.getNotificationsManager().setJson(GameNotificationsJobTest.campaign(2, "game_page"));
        DalrodexSdk.getNotificationsManager().showNotifications();
        shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).contentIntent.send();
        Host.startNextActivity();
        assertTrue(Screens.next(GamePageActivity.class).isFinishing());
        assertNotNull(Screens.started(Catalog.class));
    }

    /**
     * Returns the drawable resource id the action button's background was created from, read
     * through the Robolectric shadow, which tells which selector the page chose.
     */
    private static int background(Activity page) {
        return shadowOf(page.findViewById(R.id.game_page_action).getBackground()).getCreatedFromResId();
    }
}
