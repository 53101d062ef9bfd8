package norrolio.gameconsole.controllers;

import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.GameDialogView;

/**
 * Controls the game dialog, which shows the polled awards one by one or the "go to menu" dialog.
 */
public interface GameDialogController extends IController<GameDialogView> {
	public void initializeGameDialog();

	/**
	 * The network handed on to the award dialogs' controllers.
	 */
	public void setSocialNetwork(FacebookSocialNetwork facebookSocialNetwork);
}
