package norrolio.gameconsole.views;

import norrolio.common.mvc.IView;

/**
 * An award dialog with share, next and back.
 */
public interface AwardDialogView extends IView {
	/**
	 * onBackClicked is also heard when notifyBackKey is called.
	 */
	public interface Listener {
		public void onShareClicked();

		public void onNextClicked();

		public void onBackClicked();
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * Tells the dialog that the back key was pressed; its listeners hear it as back.
	 */
	public void notifyBackKey();
}
