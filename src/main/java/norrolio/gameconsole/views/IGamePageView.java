package norrolio.gameconsole.views;

import android.graphics.Bitmap;

import norrolio.common.mvc.IView;
import norrolio.gameconsole.views.impl.GamePageViewImpl;

/**
 * The page of one game: its image, name and description, and the play or install button.
 */
public interface IGamePageView extends IView {
	public interface Listener {
		public void onMoreGamesClicked();

		public void onLogoClicked();

		public void onActionButtonClicked();
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * Switches the action button between the states of ActionButtonState.
	 */
	public void setActionButtonState(GamePageViewImpl.ActionButtonState state);

	public void setGameBitmap(Bitmap bmp);

	public void setGameDescription(String description);

	public void setGameName(String name);
}
