package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

/**
 * The player's bar: rank, level name, coins, experience and progress to the next level.
 */
public interface IPersonalBarView extends IView {
	public interface Listener {
		/**
		 * Returns true when the listener handled the touch.
		 */
		public boolean onTouchDownAction();
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	public void setCurrentCoinBalance(int value);

	public void setCurrentExperienceLevelValue(int value);

	public void setExperienceLevelName(String text);

	public void setExperienceLevelRank(int value);

	/**
	 * Progress to the next level, as a percentage.
	 */
	public void setProgressPercentage(int value);
}
