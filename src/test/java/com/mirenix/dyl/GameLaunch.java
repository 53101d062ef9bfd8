/*
 * Launches the app as a phone would and prints what it shows: the view tree of the game's screen
 * and of any dialog still showing over it. Next, as the game script would, it reports an event,
 * asks for an interstitial and asks for the catalog, then prints the catalog's screen. Last come
 * the Unity messages, the lines of the report file, and the method and path of each request
 * StandInServer.requests() returns. Its only output is this printout, meant to be read by hand.
 */
package com.mirenix.dyl;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.api.ads.IntersitialAd;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.api.exchange.ExchangeManager;
import com.dalrodex.api.report.Report;
import com.facebook.unity.FBUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;

/**
 * The start: Robolectric creates the manifest's Application and launcher activity, which is taken
 * to resumed; then, in the game script's place, a few public calls are made, and what came back
 * is printed. Run with {@code mvn -q test -Dtest=GameLaunch}. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLaunch {

    @Test
    public void launch() throws Exception {
        // Host.launch builds the launcher activity from the package's launch intent, takes it to
        // resumed and pumps.
        ActivityController<FBUnityPlayerActivity> game = Host.launch();

        System.out.println("== The game's screen");
        printViews(game.get().getWindow().getDecorView(), "  ");
        // ShadowDialog keeps the dialogs that were shown, so the isShowing check skips those since
        // dismissed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== A dialog over it");
                printViews(dialog.getWindow().getDecorView(), "  ");
            }
        }

        System.out.println("== The game script calls Report.reportEvent, an interstitial, the catalog");
        Report.reportEvent("level_menu_opened");
        IntersitialAd.getInstnace().displayInterstitialAd(IntersititialAdKind.Overlay, "main_menu");
        // This pump runs the looper and any service the interstitial started before the catalog is
        // asked for.
        Host.pump();
        ExchangeManager.getInstance().showCatalog();
        // showCatalog only asks for an activity; the wait pumps until that start is recorded, and
        // startNextActivity then creates and resumes it.
        Host.await(() -> Shadows.shadowOf(Host.app()).peekNextStartedActivity() != null);
        Activity catalog = Host.startNextActivity();
        System.out.println("== The catalog's screen");
        printViews(catalog.getWindow().getDecorView(), "  ");

        System.out.println("== Unity messages");
        for (String[] message : UnityPlayer.messages) {
            // Each message is three strings, printed as first.second(third).
            System.out.println("  " + message[0] + "." + message[1] + "(" + message[2] + ")");
        }
        System.out.println("== Report lines");
        File report = new File(Host.app().getFilesDir(), "dalrodex_report.log");
        // The report file is read only when present; otherwise this section stays empty.
        if (report.exists()) {
            for (String line : Files.readAllLines(report.toPath())) {
                System.out.println("  " + line);
            }
        }
        System.out.println("== Requests the stand-in server got");
        for (StandInServer.Request request : StandInServer.requests()) {
            System.out.println("  " + request.method + " " + request.path);
        }
    }

    private static void printViews(View view, String indent) {
        // A view that is not VISIBLE is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        // View.NO_ID is -1, so only views with a positive id get a name after the #.
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? " #" + idName(view) : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printViews(group.getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Falls back to the number when the id has no resource entry, since getResourceEntryName then
     * throws Resources.NotFoundException, a RuntimeException.
     */
    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toString(view.getId());
        }
    }
}
