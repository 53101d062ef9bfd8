/*
 * Shows a mission wall limited to one game, whose package name arrives in the creation bundle.
 * onCreate reads that name, resolves it to an Application through the app manager's local
 * repository, and only then installs a filter that keeps missions belonging to that game. Fetching
 * is triggered on resume and after rotation, and the fetch result decides between a "no missions"
 * message naming the game and scrolling to the top. The sort control is hidden both when the view
 * is attached and after each rotation.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.os.Bundle;

import com.dalrodex.utils.CollectionUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallView;

public class GamePageMissionWallControllerImpl extends AbstractMissionWallController {

    /**
     * The key is the fully qualified class name plus a suffix, so writing it through
     * setBundlePackageName and reading it through getBundlePackageName always address the same
     * bundle entry.
     */
    private static final String PACKAGE_NAME_KEY = GamePageMissionWallControllerImpl.class.getName() + ".PACKAGE_NAME";

    private static String getBundlePackageName(Bundle bundle) {
        return bundle.getString(PACKAGE_NAME_KEY);
    }

    /**
     * Callers put the target game's package name into the bundle before it reaches onCreate;
     * without it onCreate logs an error and installs no game filter.
     */
    public static void setBundlePackageName(Bundle bundle, String packageName) {
        bundle.putString(PACKAGE_NAME_KEY, packageName);
    }

    /**
     * Stays null if the package name is missing, the repository lookup throws, or no app matches;
     * the no-missions text then falls back to an empty game name.
     */
    private Application mApp = null;

    @Inject
    public GamePageMissionWallControllerImpl(IAwardsManager awardsManager, IAppManager appManager,
                                             IMissionRepository missionRepository, Context context,
                                             IAnalyticsManager analyticsManager) {
        super(awardsManager, appManager, missionRepository, context, analyticsManager);
    }

    @Override
    protected IAnalyticsManager.MissionSelectionSource getSelectionSource() {
        return IAnalyticsManager.MissionSelectionSource.MISSIONS_PAGE;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        String packageName = getBundlePackageName(bundle);
        if (StringUtils.isNullOrEmpty(packageName)) {
            Ln.e("GamePageMissionWallControllerImpl - Package name is null or empty.");
            return;
        }

        try {
            mApp = mAppManager.getLocalRepository().getByPackage(packageName);
        } catch (IOException e) {
            Ln.e(e, "GamePageMissionWallControllerImpl - Cannot get app for package name: %s",
                    packageName);
            return;
        }

        if (mApp == null) {
            Ln.e("GamePageMissionWallControllerImpl - Application for package name %s is null", packageName);
            return;
        }

        // The predicate keeps a mission only when its game id equals this app's external id; it
        // reads mApp on each call, which the null check above guarantees is set by then.
        setFilterPredicate(new CollectionUtils.Predicate<Mission>() {
            @Override
            public boolean accept(Mission mission) {
                return mission.getGameId().equals(mApp.getExternalId());
            }
        });
    }

    @Override
    protected void onFinishedFetchingMissionsFromLocalRepo() {
        if (getReadyMissionsCount() == 0) {
            // In GamePageMissionWallControllerImpl case, this is a single-game page. So in case no missions are available
            // for this game then we'd like to tell the user that.
            mView.showNoMissionsStatusText(mApp != null ? mApp.getName() : "");
        } else {
            mView.scrollToTop();
        }
    }

    @Override
    public void onOrientationChanged() {
        // Rotation refreshes the progression stats, fetches missions again and then hides the sort
        // control again.
        updatePlayerProgressionStats();
        fetchMissionsFromLocalRepositoryAsync();
        mView.setShowMissionsSort(false); // no need to show in the game page
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs the base class resume first and then fetches missions again from the
        // local repository.
        fetchMissionsFromLocalRepositoryAsync();
    }

    @Override
    public void setView(IMissionWallView view) {
        super.setView(view);
        view.setShowMissionsSort(false); // no need to show in the game page
    }
}
