/*
 * Decides whether a reward overlay should appear over an activity and attaches it there. Counts of
 * level-ups and unlocked missions live in the "overlays_prefs" FilePref store, and the increase
 * methods add to them. showOverlay compares the sum of both counts with the last sum it handled,
 * advances a per-kind seen counter by one, and builds either a level-up or a mission-completed
 * overlay, which addOverlayLayout places over the content frame. The shared OverlayListener keeps
 * a map of overlays that reported being shown. That map blocks further showOverlay calls until
 * those overlays close, and onCreate uses it to re-add them to a newly created activity.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.views.Overlay;
import norrolio.gameconsole.views.OverlayManager;

public class OverlayManagerImpl implements OverlayManager {
    /**
     * Overlays that reported onShow but not yet onClose, each with the bundle it was created from.
     * While this holds any entry, showOverlay builds nothing, and onCreate rebuilds views from
     * these entries.
     */
    private final HashMap<Overlay, Bundle> mVisibleOverlaysToCreationBundles = new HashMap<Overlay,
            Bundle>();
    /**
     * One listener instance is shared by every overlay this class builds, so it holds only the
     * close callback that was set most recently.
     */
    private final norrolio.gameconsole.views.impl.OverlayManagerImpl.OverlayListener mOverlayListener = new
            OverlayListener();
    /**
     * A single permit: unlockingBadge(true) takes it, and a second caller blocks until
     * unlockingBadge(false) gives it back.
     */
    private final Semaphore mIsBadgeUnlocking = new Semaphore(1);
    private IAnalytics mAnalytics;
    private final Context mContext;


    @Inject
    public OverlayManagerImpl(Context context, IAnalytics analytics) {
        mContext = context;
        mAnalytics = analytics;
    }

    private void addOverlayLayout(Activity activity,
                                  View layout) {
        // Requires the first child of android.R.id.content to be a FrameLayout; with any other
        // layout it throws IllegalStateException before attaching anything, and the message points
        // callers to the SDK's setContentView.
        ViewGroup contentFrameShadow = (ViewGroup) activity.findViewById(android.R.id.content);
        View contentFrame = contentFrameShadow.getChildAt(0);
        if (!(contentFrame instanceof FrameLayout)) {
            throw new IllegalStateException("DalrodexSdk's setContentView was not called, did you" +
                    " call setContentView manually? or invoked this method before calling " +
                    "DalrodexSdk.setContentView?");
        }
        // A View can have only one parent, and addView throws if it already has one, so a view
        // still attached elsewhere is detached first.
        ViewParent parent = layout.getParent();
        if (parent != null) {
            ViewGroup dalrodexOverlayContainerViewGroup = (ViewGroup) parent;
            dalrodexOverlayContainerViewGroup.removeView(layout);
        }
        layout.setFocusable(true);
        layout.setFocusableInTouchMode(true);
        ((FrameLayout) contentFrame).addView(layout);
        final Animation slideUp = AnimationUtils.loadAnimation(activity, R.anim.show_overlay);
        layout.startAnimation(slideUp);
        // Consuming every touch keeps taps on the overlay from reaching the game views underneath
        // it.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * Sets the shared close callback, packs the count and room into the creation bundle with
     * LevelUpFilePref forced to true, registers the shared listener and returns the view the
     * overlay creates.
     */
    private View initLevelUpOverlay(Activity activity, int unlockedLevels, Runnable
            onCloseCallback,
                                    int room) {
        LevelUpOverlay levelupOverlay = new LevelUpOverlay();
        Bundle creationBundle = new Bundle();
        mOverlayListener.setOnCloseCallback(onCloseCallback);
        creationBundle.putInt("MissionUnlockedFilePref", unlockedLevels);
        creationBundle.putInt("Room", room);
        creationBundle.putBoolean("LevelUpFilePref", true);
        levelupOverlay.addListener(mOverlayListener);
        return levelupOverlay.createView(activity, creationBundle);
    }

    /**
     * Same steps as the level-up path, except the LevelUpFilePref flag comes from the caller.
     */
    private View initMissionCompletedOverlay(Activity activity, int unlockedMissions,
                                             boolean
            levelUp, Runnable onCloseCallback, int room) {
        MissionCompletedOverlay missionCompletedOverlay = new MissionCompletedOverlay();
        Bundle creationBundle = new Bundle();
        mOverlayListener.setOnCloseCallback(onCloseCallback);
        creationBundle.putInt("MissionUnlockedFilePref", unlockedMissions);
        creationBundle.putBoolean("LevelUpFilePref", levelUp);
        creationBundle.putInt("Room", room);
        missionCompletedOverlay.addListener(mOverlayListener);
        return missionCompletedOverlay.createView(activity, creationBundle);
    }

    @Override
    public void increaseNumLevelUps() {
        // Reads the counter, adds one and writes it back; for example a stored 2 becomes 3, so the
        // sum checked in showOverlay no longer matches PrevNumAwards and the next call can show an
        // overlay.
        FilePref mPersistence = new FilePref(mContext, "overlays_prefs");
        int unlockedLevels = mPersistence.getInt("LevelUpFilePref", 0);
        mPersistence.edit().putInt("LevelUpFilePref", ++unlockedLevels).commit();
    }

    @Override
    public void increaseNumUnlockedMissions() {
        // Same read, add one and commit as for level-ups, applied to the mission counter.
        FilePref mPersistence = new FilePref(mContext, "overlays_prefs");
        int unlockedMissions = mPersistence.getInt("MissionUnlockedFilePref", 0);
        mPersistence.edit().putInt("MissionUnlockedFilePref", ++unlockedMissions).commit();
    }

    @Override
    public void onCreate(Activity activity) {
        // Builds a fresh view for each overlay still recorded as visible and attaches it to the
        // given activity, so overlays that are open come back when an activity is created again.
        for (Map.Entry<Overlay, Bundle> entry : mVisibleOverlaysToCreationBundles.entrySet()) {
            addOverlayLayout(activity, entry.getKey().createView(activity, entry.getValue()));
        }
    }

    @Override
    public void resetStats() {
        // Sets all five keys to zero, PrevNumAwards included. With every count at 0 the sum in
        // showOverlay equals the stored sum, so nothing shows until a counter rises. Because the
        // seen keys are written too, contains() is true for them afterwards.
        FilePref mPersistence = new FilePref(mContext, "overlays_prefs");
        mPersistence.edit().putInt("MissionUnlockedFilePref", 0).putInt
                ("LevelUpFilePref", 0).putInt("LevelUpSeenFilePref", 0)
                .putInt("MissionUnlockedSeenFilePref", 0).putInt("PrevNumAwards", 0)
                .commit();
    }

    @Override
    public boolean showOverlay(Activity currActivity, Runnable onCloseCallback, int room) {
        // Logged on every call, before any of the checks that can return false.
        mAnalytics.logAnalytics("overlay/event:Triggered");
        View v = null;
        boolean res = false;
        // Only one overlay at a time: while any overlay is recorded as shown, nothing new is
        // built.
        if (mVisibleOverlaysToCreationBundles.size() > 0) {
            return false;
        }
        DalrodexOverlayType overlayToShow = DalrodexOverlayType.None;
        FilePref persistence = new FilePref(currActivity, "overlays_prefs");

        int numUnseenMissions = persistence.getInt("MissionUnlockedFilePref", 0);
        int numUnseenLevelUps = persistence.getInt("LevelUpFilePref", 0);

        // PrevNumAwards holds the sum from the last call that got past this check, so an unchanged
        // sum means no counter moved. Example: 2 missions and 1 level-up give 3; if 3 is already
        // stored, the method returns false.
        int numPrevRewards = persistence.getInt("PrevNumAwards", 0);
        int numRewards = numUnseenLevelUps + numUnseenMissions;
        if(numPrevRewards == numRewards) {
            return false; //nothing new to overlay
        }
        // Stored before choosing what to show, so each change in the sum lets this method through
        // only once, even when no overlay results.
        persistence.edit().putInt("PrevNumAwards", numRewards).commit();

       // The local keeps the value read before the increment below, so the test after this block
       // compares against the old seen count. Example: 2 level-ups and seen 1 write seen 2, the
       // local stays 1, 2 - 1 > 0, and the level-up overlay is chosen.
       int numSeenLevelUps = 0;
        if(numUnseenLevelUps > 0) {
            if (persistence.contains("LevelUpSeenFilePref")) {
                numSeenLevelUps = persistence.getInt("LevelUpSeenFilePref", 0);
                if(numUnseenLevelUps - numSeenLevelUps> 0) { //if there is a level up we haven't seen yet
                    persistence.edit().putInt // mark it as seen
                            ("LevelUpSeenFilePref", numSeenLevelUps + 1).commit();
                }
            } else {
                // For the first level-up, seen becomes 1 while the local stays 0, so 1 - 0 > 0
                // selects the level-up overlay.
                persistence.edit().putInt("LevelUpSeenFilePref", 1).commit();
            }
        }
        // Level-ups take priority; missions are considered only when every stored level-up had
        // already been seen before this call.
        if (numUnseenLevelUps - numSeenLevelUps > 0) {
            overlayToShow = DalrodexOverlayType.LevelUp;
        } else {
            if (numUnseenMissions > 0) {

                // Mirrors the level-up bookkeeping with the mission keys. For example, 1 mission
                // with no seen key writes seen 1, and since the local stays 0 the mission overlay
                // is picked.
                int numSeenMissions = 0;
                if (persistence.contains("MissionUnlockedSeenFilePref")) {
                    numSeenMissions = persistence.getInt("MissionUnlockedSeenFilePref", 0);
                    if (numUnseenMissions - numSeenMissions > 0) { //if there is a mission we haven't
                        // seen yet
                        persistence.edit().putInt // mark it as seen
                                ("MissionUnlockedSeenFilePref", numSeenMissions + 1).commit();
                    }
                } else {
                    persistence.edit().putInt("MissionUnlockedSeenFilePref", 1).commit();

                }
                if (numUnseenMissions - numSeenMissions > 0) {
                    overlayToShow = DalrodexOverlayType.MissionCompleted;
                }
            }
        }
        // None leaves v null, so nothing is attached and false is returned.
        switch (overlayToShow) {
            case LevelUp:
                v = initLevelUpOverlay(currActivity, numUnseenMissions, onCloseCallback, room);
                break;
            case MissionCompleted:
                // The flag tells the overlay whether any level-up count is stored, not whether a
                // new one arrived.
                v = initMissionCompletedOverlay(currActivity, numUnseenMissions, numUnseenLevelUps
                        > 0, onCloseCallback,
                        room);
                break;
            default:
                break;
        }
        if (v != null) {
            addOverlayLayout(currActivity, v);
            res = true;
        }
        return res;
    }

    @Override
    public void unlockingBadge(boolean lock) {
        // true waits for the single permit and false returns it. If the wait is interrupted, the
        // error is only logged and the call returns without holding the permit.
        if(lock) {
            try {
                mIsBadgeUnlocking.acquire();
            } catch (InterruptedException e) {
                L.e(e, "Interrupted exception while unlocking badge");
            }
        }
        else {
            mIsBadgeUnlocking.release();
        }
    }

    /**
     * Keeps the visible-overlay map in step with the overlays: onShow adds an entry and onClose
     * removes it.
     */
    private class OverlayListener implements Overlay.Listener {
        private Runnable mOnCloseCallback;

        /**
         * Replaces any earlier callback, so whichever overlay closes runs the callback that was
         * set last.
         */
        public void setOnCloseCallback(Runnable onCloseCallback) {
            mOnCloseCallback = onCloseCallback;
        }

        @Override
        public void onClose(Bundle closedOverlayCreationData, Overlay
                closedOverlay) {
            // Removed before the callback runs, so a callback that calls showOverlay is not
            // blocked by the overlay that just closed.
            mVisibleOverlaysToCreationBundles.remove(closedOverlay);
            if (mOnCloseCallback != null) {
                mOnCloseCallback.run();
            }
            // Detaches itself so the closed overlay stops reporting to this manager.
            closedOverlay.removeListener(this);

        }

        @Override
        public void onShow(Bundle shownOverlayCreationData, Overlay
                shownOverlay) {
            mVisibleOverlaysToCreationBundles.put(shownOverlay, shownOverlayCreationData);
        }
    }


}
