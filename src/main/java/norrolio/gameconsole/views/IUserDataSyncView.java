package norrolio.gameconsole.views;

import android.app.Activity;

import norrolio.common.mvc.IView;

/**
 * Shows progress while the user's data syncs; its listeners hear when the sync is done.
 */
public interface IUserDataSyncView extends IView {
	public interface Listener {
		public void onSyncDone();
	}

	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * Shows the progress over this activity until closeProgress removes it.
	 */
	public void displayProgress(Activity activity);

	public void closeProgress();
}
