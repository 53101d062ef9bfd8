/*
 * Drives the in-game "go to" menu dialog. Every user choice logs an analytics event and then, if a
 * close listener is set, reports a matching Result to it. Back maps to Result.None, and the other
 * buttons map to ReturnToGame, MoreGames, MoreMissions or MoreMissionsInOtherGames. The view
 * listener is added on resume and removed on pause, so setView must be called before either.
 */
package norrolio.gameconsole.controllers.impl;

import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.GoToMenuDialogController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.GoToMenuDialogView;

public class GoToMenuDialogControllerImpl implements GoToMenuDialogController{

    /**
     * Public bundle key for a package name; this class itself never reads it.
     */
    public static final String PACKAGE_NAME = "norrolio.gameconsole.controllers.impl.GoToMenuControllerImpl.PACKAGE_NANE";
    private final IAwardsManager mAwardsManager;

    private IAnalytics mAnalytics;
    private OnCloseListener mOnCloseListener;
    private GoToMenuDialogView mView;

    @Inject
    GoToMenuDialogControllerImpl(final IAwardsManager awardsManager, IAnalytics analytics){
        mAwardsManager = awardsManager;
        mAnalytics = analytics;
    }

    /**
     * Each event carries the player's current XP and coin balance, for example xp 120 and coins 35
     * on Close give "dialog:GoTo/event:Close/xp:120/coins:35".
     */
    private void reportAnalytics(String eventName) {
        int coins = mAwardsManager.getCoinBalance("dalrodex_coins");
        int xp = mAwardsManager.getExperiencePoints();
        String events = AndroidUtils.usFormat("dialog:GoTo/event:%s/xp:%d/coins:%d", eventName, xp, coins);
        mAnalytics.logAnalytics(events);
    }

    @Override
    public void onBackPressed() {
        reportAnalytics("Close");
        // The listener is optional; without one, a button press only logs analytics and the dialog
        // is not told to close.
        if (mOnCloseListener != null)
            mOnCloseListener.onClose(GoToMenuDialogController.Result.None);
    }

    @Override
    public void onBackToGame() {
        reportAnalytics("Back_to_game");
        if (mOnCloseListener != null)
            mOnCloseListener.onClose(GoToMenuDialogController.Result.ReturnToGame);
    }

    @Override
    public void onCreate(Bundle bundle) {

        // The Display event is logged once for each onCreate call, before any button can be
        // pressed.
        reportAnalytics("Display");

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onMoreGames() {
        reportAnalytics("More_games");
        if (mOnCloseListener != null)
            mOnCloseListener.onClose(GoToMenuDialogController.Result.MoreGames);
    }

    @Override
    public void onMoreMissions() {
        reportAnalytics("More_missions");
        if (mOnCloseListener != null)
            mOnCloseListener.onClose(GoToMenuDialogController.Result.MoreMissions);
    }

    @Override
    public void onMoreMissionsInOtherGames() {
        reportAnalytics("More_missions_other_games");
        if (mOnCloseListener != null)
            mOnCloseListener.onClose(GoToMenuDialogController.Result.MoreMissionsInOtherGames);
    }

    @Override
    public void onOrientationChanged() {

    }

    @Override
    public void onPause() {
        // Pairs with onResume so the dialog gets no button callbacks while paused; mView must
        // already be set or this throws.
        mView.removeListener(this);
    }

    @Override
    public void onResume() {
        mView.addListener(this);
    }

    @Override
    public void setActivityControlProvider(ActivityControlProvider activityControlProvider) {

    }

    @Override
    public void setOnCloseListener(GoToMenuDialogController.OnCloseListener onCloseListener) {
        mOnCloseListener = onCloseListener;
    }

    @Override
    public void setView(GoToMenuDialogView view) {
        mView = view;
    }
}
