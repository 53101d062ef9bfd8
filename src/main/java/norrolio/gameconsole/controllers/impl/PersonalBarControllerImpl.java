/*
 * Keeps the personal progress bar in step with the awards manager. updatePlayerStats reads the
 * current and next experience levels, XP and coin balance and writes rank, name, coins, XP and a
 * progress value to the view. It runs after rotation and whenever a user data sync finishes, and
 * does nothing while no view is attached. onDestroy drops the view, so later sync callbacks become
 * no-ops.
 */
package norrolio.gameconsole.controllers.impl;

import android.os.Bundle;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.IController;
import norrolio.gameconsole.core.models.ExperienceLevel;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;

public class PersonalBarControllerImpl implements IController<IPersonalBarView>, IUserDataSyncView.Listener {

    /**
     * Progress shown when there is no next level to progress toward.
     */
    public static final int MIN_PERCENTAGE = 0;
    /**
     * The bar's progress is scaled so reaching the next level's threshold would show this value,
     * not 100.
     */
    public static final int MAX_PERCENTAGE = 90;
    private IPersonalBarView mView;
    private ActivityControlProvider mActivityControlProvider;
    private IAwardsManager mAwardManager;

    @Inject
    public PersonalBarControllerImpl(IAwardsManager awardManager) {
        mAwardManager = awardManager;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        // Clearing the view makes later updatePlayerStats calls, such as from a sync, return
        // early.
        mView = null;
        mActivityControlProvider = null;
    }

    @Override
    public void onOrientationChanged() {
        updatePlayerStats();
    }

    @Override
    public void setView(final IPersonalBarView view) {
        mView = view;
    }

    @Override
    public void onSyncDone() {
        if (Ln.isDebugEnabled())
            Ln.d("Updating progression stats due to user data sync.");
        updatePlayerStats();
    }

    public void updatePlayerStats() {
        if (mView == null)
            return;

        ExperienceLevel currentLevel = mAwardManager.getCurrentExperienceLevel();
        ExperienceLevel nextLevel = mAwardManager.getNextExperienceLevel();
        int currentPoints = mAwardManager.getExperiencePoints();
        // A null next level, meaning no higher level, is turned into 0, which selects the minimum
        // progress below.
        int nextLevelPoints = nextLevel != null ? nextLevel.getRequiredExperience() : 0;

        mView.setExperienceLevelRank(currentLevel.getRank());
        mView.setExperienceLevelName(currentLevel.getName());
        mView.setCurrentCoinBalance(mAwardManager.getCoinBalance("dalrodex_coins"));
        mView.setCurrentExperienceLevelValue(currentPoints);

        if (nextLevelPoints == 0) {
            mView.setProgressPercentage(MIN_PERCENTAGE);
        } else {
            // Integer arithmetic truncates: with the current level at 100 XP, the next at 200 and
            // 150 points, (150 - 100) * 90 / (200 - 100) = 45.
            int relativePercentage = (currentPoints - currentLevel.getRequiredExperience()) * MAX_PERCENTAGE /
                    (nextLevelPoints - currentLevel.getRequiredExperience());

            mView.setProgressPercentage(relativePercentage);
        }
    }

    @Override
    public void setActivityControlProvider(final ActivityControlProvider activityControlProvider) {
        mActivityControlProvider = activityControlProvider;
    }
}
