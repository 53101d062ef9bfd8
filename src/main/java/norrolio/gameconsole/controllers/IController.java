package norrolio.gameconsole.controllers;

import android.os.Bundle;

import norrolio.gameconsole.activities.ActivityControlProvider;

/**
 * A controller of one view, following the lifecycle of the activity that hosts it.
 */
public interface IController<TView> {
	/**
	 * Mirrors the hosting activity's onCreate; bundle is the one that activity received.
	 */
	public void onCreate(Bundle bundle);

	public void onPause();

	public void onResume();

	public void onDestroy();

	public void onOrientationChanged();

	public void setView(TView view);

	public void setActivityControlProvider(ActivityControlProvider activityControlProvider);
}
