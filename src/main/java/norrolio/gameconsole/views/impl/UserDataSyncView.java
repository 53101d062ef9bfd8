/*
 * Shows a cancelable progress dialog while user data syncs and, when that dialog is closed through
 * closeProgress, tells every registered listener that the sync is done. displayProgress has to run
 * first; closeProgress with no open dialog does nothing and notifies no one.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;

import java.util.Vector;

import norrolio.common.mvc.BaseView;
import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Declares the UI for the user data sync
 */
public class UserDataSyncView extends BaseView implements IUserDataSyncView {

	private ProgressDialog mProgressDialog;
	/**
	 * Listeners that get onSyncDone when an open dialog is closed; addListener and closeProgress
	 * use this Vector as their lock.
	 */
	private final Vector<Listener> mListeners = new Vector<Listener>();

	@Inject
	public UserDataSyncView(Context context) {
		super(context);
	}

	@Override
	public void addListener(Listener listener) {
		synchronized (mListeners) {
			// A listener that is already registered is not added again, so it gets at most one
			// onSyncDone per close.
			if (!mListeners.contains(listener))
				mListeners.add(listener);
		}
	}

	@Override
	public void closeProgress() {
		synchronized (this) {
			// If no dialog is showing, nothing is dismissed and no listener is notified, so a
			// second close in a row is a no-op.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				// Clearing the field means a repeated closeProgress cannot notify the listeners
				// twice for one dialog.
				mProgressDialog = null;

				synchronized (mListeners) {
					for(Listener listener : mListeners) {
						listener.onSyncDone();
					}
				}
			}
		}
	}

	@Override
	public void displayProgress(Activity activity) {
		synchronized (this) {
			Resources res = mContext.getResources();

			// show the progress
			mProgressDialog = ProgressDialog.show(activity, res.getString(R.string.user_data_progress_title), res.getString(R.string.user_data_progress_content), false, true);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		mListeners.remove(listener);
	}

}
