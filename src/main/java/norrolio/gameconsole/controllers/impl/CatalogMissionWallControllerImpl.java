/*
 * Drives a mission wall from a drawer's open and close callbacks. Opening marks the wall as
 * showing, updates progression stats, subscribes to mission and app repository updates, logs a
 * view, and fetches missions on the first open or after a deferred refresh. Closing clears the
 * flag and unsubscribes. lazyRefresh fetches at once while the wall is showing and otherwise sets
 * mShouldRefresh for the next open. The overridden stats update is skipped while the wall is
 * showing, so the drawer paths call super to bypass it.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;

import com.dalrodex.utils.Inject;

import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IMissionWallDrawerView;

public class CatalogMissionWallControllerImpl extends AbstractMissionWallController implements IMissionWallDrawerView.Listener
{
    @Inject
    public CatalogMissionWallControllerImpl(
        IAwardsManager awardsManager,
        IAppManager appManager,
        IMissionRepository missionRepository,
        Context context,
        IAnalyticsManager analyticsManager,
        CatalogController parent)
    {
        // The parent controller is accepted but not stored.
        super(awardsManager, appManager, missionRepository, context, analyticsManager);
    }

    /**
     * Forces a fetch on the first drawer open even if no refresh was requested.
     */
    private boolean mIsShowingFirstTime = true;
    private boolean mIsShowing = false;
    /**
     * Set by lazyRefresh while the drawer is closed; consumed on the next open.
     */
    private boolean mShouldRefresh = false;
    private ActivityControlProvider mActivityControlProvider;

    @Override
    protected void onFinishedFetchingMissionsFromLocalRepo()
    {
    }

    @Override
    protected IAnalyticsManager.MissionSelectionSource getSelectionSource()
    {
        return IAnalyticsManager.MissionSelectionSource.MISSION_WALL;
    }
    
    /**
     * Refreshes now if the mission wall is showing, otherwise asks to refresh when it is shown.
     */
    public void lazyRefresh()
    {
        if (mIsShowing)
        {
            fetchMissionsFromLocalRepositoryAsync();
        }
        else
        {
            mShouldRefresh = true;
        }
    }

    @Override
    public void OnDrawerOpened()
    {
        // super is called directly because the override would skip the update now that mIsShowing
        // is true.
        mView.scrollToTop();
        mIsShowing = true;
        super.updatePlayerProgressionStats();
        registerForMissionRepositoryUpdates();
        registerForAppRepositoryUpdates();
        mAnalyticsManager.MissionWallView();
        // Both flags are cleared once the fetch starts, so later opens refetch only if lazyRefresh
        // asks again.
        if (mIsShowingFirstTime || mShouldRefresh)
        {
            fetchMissionsFromLocalRepositoryAsync();
            mIsShowingFirstTime = false;
            mShouldRefresh = false;
        }
    }

    @Override
    public void OnDrawerClosed()
    {
        mIsShowing = false;
        unregisterFromMissionRepositoryUpdates();
        unregisterFromAppRepositoryUpdates();
    }

    @Override
    public void onOrientationChanged()
    {
        // Calls super to bypass the showing check, so stats update whether the drawer is open or
        // closed.
        super.updatePlayerProgressionStats();
        lazyRefresh();
    }

    /**
     * Updates the stats only while the mission wall is not showing.
     */
    @Override
    public void updatePlayerProgressionStats()
    {
        if (!mIsShowing)
        {
            super.updatePlayerProgressionStats();
        }
    }
}
