package norrolio.gameconsole.controllers;

import android.app.Activity;

import norrolio.gameconsole.views.IUserDataSyncView;

/**
 * Runs a user data sync while its view shows progress over the owner activity.
 */
public interface UserDataSyncController extends IController<IUserDataSyncView> {
	/**
	 * The activity the sync's progress is shown over.
	 */
	public void setOwnerActivity(Activity containerActivity);

	public void triggerSync();
}
