package com.mirenix.dyl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.views.impl.GameCatalogView;
import norrolio.publicsdk.DalrodexPublicActions;

/**
 * Plays the player's part on the console's screens: lets their timers and animations run, taps, and
 * hands a finished activity's result back to the one that asked for it, as Android does.
 */
final class Screens {

    private Screens() {
    }

    /** Starts the game and waits for its first user-data sync, after which the player's data holds still. */
    static Activity launch() {
        // Animation frames wait for the clock, which then keeps pace with the real one (see await).
        ShadowChoreographer.setPaused(true);
        Activity game = Host.launch().get();
        // The launch returns before the sync ends; this preference key is taken as the sign that
        // the sync has stored the player's data.
        await(() -> DalrodexSdk.getAppPref().contains("last_xp"));
        return game;
    }

    /** The game unlocks the badges one after the other; this returns once the last unlock has ended. */
    static void unlockBadges(String... badges) {
        for (String badge : badges) {
            DalrodexPublicActions.unlockBadge(badge);
        }
        // The unlocks hold this lock while they run; a further unlock would wait for it likewise.
        DalrodexSdk.getOverlayManager().unlockingBadge(true);
        DalrodexSdk.getOverlayManager().unlockingBadge(false);
    }

    /**
     * Like Host.await, with the main looper's clock keeping pace with the real one, so that the
     * screens' timers fire when the code that measures the real time expects them.
     */
    static void await(BooleanSupplier condition) {
        // The clock is held in an array so the lambda can update it. Each poll moves the main
        // looper on by the real time since the last poll, so the looper never runs ahead of the
        // wall clock.
        long[] clock = {System.currentTimeMillis()};
        Host.await(() -> {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock[0]));
            clock[0] = now;
            return condition.getAsBoolean();
        });
    }

    /**
     * Lets the work already started come to its end: the services' threads run what they were
     * given, then the screens run for a tenth of a second.
     */
    static void settle() {
        // After the pump, every other looper is idled so the work handed to it runs. The main
        // looper is left to await, so its clock moves only in step with real time.
        Host.pump();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                shadowOf(looper).idle();
            }
        }
        long end = System.currentTimeMillis() + 100;
        // For a tenth of a second of real time, the main looper is moved on alongside it.
        await(() -> System.currentTimeMillis() >= end);
    }

    /** Waits until the program has asked for an activity of the class, and takes it to resumed. */
    static Activity next(Class<? extends Activity> activity) throws ClassNotFoundException {
        // started only peeks at the intent, leaving it for startNextActivity to take.
        await(() -> started(activity) != null);
        return Host.startNextActivity();
    }

    /** The activity last asked for, if it is of the class; else null. */
    static Intent started(Class<? extends Activity> activity) {
        Intent intent = shadowOf(Host.app()).peekNextStartedActivity();
        // An intent with no component never matches.
        return intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(activity.getName()) ? intent : null;
    }

    /** A finger's tap (down, then up) on the view. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // (1, 1) lies inside any view at least two pixels across. The up comes 50 ms after the
        // down, well under the long-press timeout, so the pair reads as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The first view of the class in the tree, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // A view that is not a ViewGroup ends the loop at once. The root is checked first, then
        // children in order, so the first match in pre-order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Each button shows its word, the one its content description names, centred over it and letting taps through. */
    static void assertWords(Activity screen, int... buttons) {
        for (int id : buttons) {
            View button = screen.findViewById(id);
            // The word is the first TextView at or under the button's parent. A button that is
            // itself a TextView, ahead of its label, would be found instead.
            TextView word = find((View) button.getParent(), TextView.class);
            // Comparing left+right sums compares twice the centres, so a tolerance of 1 allows
            // half a pixel of offset. The word must not be clickable, so taps reach the button.
            assertTrue(button.getContentDescription() + " shows its word", button.isShown() && word.isShown()
                    && !word.isClickable() && word.getText().toString().equals(button.getContentDescription().toString())
                    && Math.abs(word.getLeft() + word.getRight() - button.getLeft() - button.getRight()) <= 1
                    && Math.abs(word.getTop() + word.getBottom() - button.getTop() - button.getBottom()) <= 1);
        }
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** What a list shows, item by item, through the given reading of an item. */
    static <T> List<String> items(AdapterView<?> list, Function<T, String> reading) {
        List<String> items = new ArrayList<String>();
        // The adapter is read rather than the child views, so items scrolled off the screen count
        // too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            @SuppressWarnings("unchecked")
            T item = (T) list.getAdapter().getItem(i);
            items.add(reading.apply(item));
        }
        return items;
    }

    /** The catalog tile that shows the game, among those on the screen; null if none does. */
    static GameCatalogView tile(GridView grid, String game) {
        // Only laid-out children are searched, so an off-screen tile gives null. Every child must
        // be a GameCatalogView, or the cast fails.
        for (int i = 0; i < grid.getChildCount(); i++) {
            GameCatalogView tile = (GameCatalogView) grid.getChildAt(i);
            if (tile.getApp() != null && game.equals(tile.getApp().getName())) {
                return tile;
            }
        }
        return null;
    }

    /** The finished activity's result, handed to the activity that started it for a result. */
    static void returnResult(Activity caller, Activity finished) {
        // Robolectric finds the request code through the intent the caller started, so the
        // finished activity must hold that same intent.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
    }
}
