package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * What a console activity offers its controllers and views: its key, context menu and result
 * events, starting local activities (for a result through a callback), closing, toasts and
 * sharing.
 */
public interface ActivityControlProvider {
	/**
	 * Hears the activity's events; a listener returns true when it has handled one.
	 */
	public interface Listener {
		public boolean onKeyDown(int keyCode, KeyEvent event);

		public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater inflater);

		public boolean onContextItemSelected(MenuItem item);

		public void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Gets the result of an activity started with startLocalActivityForResult; data is the bundle
	 * the started activity passed to closeActivity(int, Bundle), or null.
	 */
	public interface ActivityResultCallback {
		public void onResult(int resultCode, Bundle data);
	}

	/**
	 * Remove a listener when its owner is destroyed, or the activity keeps a reference to it.
	 */
	public void addListener(Listener listener);

	public void removeListener(Listener listener);

	/**
	 * Register a view before openContextMenuForView, and unregister it when done, so the activity
	 * drops the view.
	 */
	public void registerViewForContextMenu(View v);

	public void unregisterViewForContextMenu(View v);

	public void openContextMenuForView(View v);

	public void startLocalActivity(Class<?> cls);

	public void startLocalActivity(Class<?> cls, Bundle parameters);

	public void startLocalActivityForResult(Class<?> cls, ActivityResultCallback activityResultCallback);

	public void startLocalActivityForResult(Class<?> cls, ActivityResultCallback activityResultCallback, Bundle parameters);

	/**
	 * Views may only be touched on the UI thread, so work from other threads goes through here.
	 */
	public void executeOnUiThread(Runnable runnable);

	public Activity getActivity();

	/**
	 * Closes without a result. Use closeActivity(int, Bundle) to pass one back to an
	 * ActivityResultCallback.
	 */
	public void closeActivity();

	public void closeActivity(int activityResultCode, Bundle activityResultBundle);

	public void showToast(String message);

	public void showToast(int messageResId);

	public void share(String chooserTitle, String subject, String text);
}
