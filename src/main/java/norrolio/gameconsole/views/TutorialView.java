package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

/**
 * The slides of the guided tutorial.
 */
public interface TutorialView extends IView {
	/**
	 * Whether the console runs on its own (Dalrodex) or inside a game.
	 */
	public static enum LaunchMode {
		Dalrodex,
		Game
	}

	public interface Listener {
		public void onNextClicked();

		public void onWizardCompleted();

		public void onBackClicked();
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * Index of the slide that is showing.
	 */
	public int getCurrentViewIndex();

	public void showNext();

	public void showPrevious();
}
