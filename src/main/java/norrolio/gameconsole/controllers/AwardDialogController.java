package norrolio.gameconsole.controllers;

import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.AwardDialogView;

/**
 * Controls an award dialog: it hears the dialog's buttons and tells the game dialog when to show
 * the next award and when the dialog closes.
 */
public interface AwardDialogController<TView extends AwardDialogView> extends Controller<TView>, AwardDialogView.Listener {
	public interface NextButtonClickListener {
		public void onClick();
	}

	/**
	 * The misspelt name is part of the type that setOnCloseListener takes.
	 */
	public interface OnCloseListenener {
		public void onClose(boolean fromTutorial);
	}

	/**
	 * Tells the controller that no further award follows.
	 */
	public void notifyNoMoreMessages();

	public void setNextKeyClickListener(NextButtonClickListener listener);

	public void setOnCloseListener(OnCloseListenener onCloseListener);

	public void setSocialNetwork(FacebookSocialNetwork socialNetwork);
}
