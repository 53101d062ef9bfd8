package norrolio.gameconsole.views;

import android.view.View;
import android.widget.AdapterView;

import java.util.Collection;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.controllers.AbstractMissionWallController;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.impl.MissionWallAdapter;

/**
 * The mission wall: a grid of missions with a sort bar and the player's stats bar. It hears its
 * activity's events (for the sort menu) and its grid's clicks and touches.
 */
public interface IMissionWallView extends IView, ActivityControlProvider.Listener,
		AdapterView.OnItemClickListener, View.OnTouchListener {
	/**
	 * Hears the wall's selections, swipes, stats bar clicks and sort choices.
	 */
	public interface Listener {
		public void onMissionSelected(AbstractMissionWallController.MissionWallEntry mission);

		/**
		 * Returns true when the listener handled the swipe.
		 */
		public boolean onMissionsSortBarSwiped();

		public void onMissionsStatsBarClicked();

		public void onSortOrderSelect(IAwardsManager.MissionsSortOrder sortOrder);
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * The factory gives the icons of the missions shown in the grid.
	 */
	public void setIconProviderFactory(MissionWallAdapter.MissionIconProviderFactory factory);

	public void setMissions(Collection<AbstractMissionWallController.MissionWallEntry> missions);

	public void setShowStats(boolean visible);

	public void setNextExperienceLevelRank(int rank);

	public void setCoinsBonus(int coinsBonus);

	public void setRemainingExperienceValue(int value);

	/**
	 * appName names the game that has no missions to show.
	 */
	public void showNoMissionsStatusText(String appName);

	public void scrollToTop();

	public void setShowMissionsSort(boolean visible);

	/**
	 * Shows or hides the loading state while the missions load.
	 */
	public void setShowMissionsLoading(boolean loading);

	/**
	 * Set the provider before registerSortBarContextMenuProvider registers the sort bar's menu
	 * with it.
	 */
	public void setSortBarContextMenuProvider(ActivityControlProvider provider);

	public void registerSortBarContextMenuProvider();
}
