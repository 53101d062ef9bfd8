package norrolio.gameconsole.controllers;

import norrolio.gameconsole.views.GoToMenuDialogView;

/**
 * Controls the "go to menu" dialog and reports the user's choice when it closes.
 */
public interface GoToMenuDialogController extends Controller<GoToMenuDialogView>, GoToMenuDialogView.Listener {
	/**
	 * Every close reports one of these; None means no choice was made.
	 */
	public static enum Result {
		None,
		ReturnToGame,
		MoreGames,
		MoreMissions,
		MoreMissionsInOtherGames
	}

	public interface OnCloseListener {
		public void onClose(Result result);
	}

	public void setOnCloseListener(OnCloseListener onCloseListener);
}
