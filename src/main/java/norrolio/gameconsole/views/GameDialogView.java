package norrolio.gameconsole.views;

import android.view.View;

import norrolio.common.mvc.IView;

/**
 * The frame of the game dialog; it shows one sub-dialog's layout at a time.
 */
public interface GameDialogView extends IView {
	/**
	 * Replaces the shown layout; null leaves the frame empty.
	 */
	public void setContainedLayout(View layout);
}
