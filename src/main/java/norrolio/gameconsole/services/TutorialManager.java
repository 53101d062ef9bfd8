package norrolio.gameconsole.services;

import android.view.ViewGroup;

import norrolio.gameconsole.core.models.TutorialState;

/**
 * Shows the guided tutorial over a screen and runs the given actions when it completes or is
 * cancelled.
 */
public interface TutorialManager {
	/**
	 * Where the tutorial was started from; its name goes into the analytics.
	 */
	public static enum LaunchEvent {
		AwardDialog,
		ExitGame,
		Desktop
	}

	/**
	 * Returns whether the tutorial was shown; launchEvent's name goes into the analytics.
	 */
	public boolean showTutorial(ViewGroup parent, LaunchEvent launchEvent);

	public void setOnCompletedAction(Runnable action);

	public void setOnCanceledAction(Runnable action);

	/**
	 * Lays the tutorial out again in the new parent after a rotation.
	 */
	public void onOrientationChanged(ViewGroup parent);

	public boolean isShowing();

	public TutorialState getState();
}
