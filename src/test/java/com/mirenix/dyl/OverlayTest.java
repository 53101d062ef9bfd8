/*
 * Starts the public SDK on a plain Activity, with a TextView as the game view and the console
 * server paths failing, then unlocks badges so that overlays become due. The first unlock gives
 * the missions overlay, whose OK button opens Catalog with the overlay launch event. The second
 * gives a level-up overlay, whose close button runs the callback passed to showOverlay. Before,
 * between and after these, showOverlay returns false when nothing is due or an overlay is already
 * up.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.publicsdk.DalrodexPublicSdk;
import server.StandInServer;

/** The in-game overlays, over a game whose view the SDK has wrapped. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverlayTest {

    @Test
    public void aDueOverlayShowsOverTheGameAndOpensTheCatalog() throws Exception {
        StandInServer.start();
        StandInServer.failPath("/console/", 503); // the console holds the bootstrapped games and missions only
        DalrodexPublicSdk.DalrodexLifecycleListener sdk = DalrodexPublicSdk.getLifecycleListener(Host.app());
        sdk.onApplicationCreate();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The init task returned for the wrapped game view is run with execute() before any
        // overlay is asked for.
        sdk.onMainActivityCreate(game, new TextView(game)).execute();
        assertFalse("nothing is due", DalrodexSdk.showOverlay(game, null, 1));

        Screens.unlockBadges("dyl_first_cave");
        assertTrue(DalrodexSdk.showOverlay(game, null, 1));
        assertEquals("You completed 1 missions!", Screens.text(game, R.id.lup_desc));
        Screens.assertWords(game, R.id.level_notification_icon, R.id.mission_notification_icon, R.id.close_btn);
        assertFalse("one overlay at a time", DalrodexSdk.showOverlay(game, null, 1));
        game.findViewById(R.id.lup_ok).performClick();
        assertEquals(DalrodexSdk.LAUNCH_EVENT_OVERLAY,
                Screens.started(Catalog.class).getStringExtra(DalrodexSdk.BUNDLED_LAUNCH_EVENT_KEY));
        // The overlay's removal is awaited rather than assumed right after the click, so the next
        // showOverlay does not meet the old overlay.
        Screens.await(() -> game.findViewById(R.id.lup_ok) == null);

        // A level up (250 XP): the level-up overlay, closed by its close button.
        Screens.unlockBadges("dyl_100_coins");
        // A one-element array lets the close callback lambda record that it ran, since Java does
        // not let a lambda assign a local boolean.
        boolean[] closed = {false};
        assertTrue(DalrodexSdk.showOverlay(game, () -> closed[0] = true, 2));
        assertEquals("Level up! See my level", Screens.text(game, R.id.lup_ok));
        Screens.assertWords(game, R.id.level_notification_icon, R.id.mission_notification_icon, R.id.close_btn);
        game.findViewById(R.id.close_btn).performClick();
        assertTrue(closed[0]);
        Screens.await(() -> game.findViewById(R.id.lup_ok) == null);
        assertFalse("nothing new is due", DalrodexSdk.showOverlay(game, null, 1));
    }
}
