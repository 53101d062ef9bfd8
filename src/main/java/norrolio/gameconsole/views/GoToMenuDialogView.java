package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

/**
 * The "go to menu" dialog: more games, more missions (here or in other games), back to the game.
 */
public interface GoToMenuDialogView extends IView {
	public interface Listener {
		public void onBackPressed();

		public void onMoreMissions();

		public void onBackToGame();

		public void onMoreGames();

		public void onMoreMissionsInOtherGames();
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * Passes the back key on to the listeners.
	 */
	public void notifyBackKey();
}
