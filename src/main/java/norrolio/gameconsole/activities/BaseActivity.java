/*
 * Base Android activity that passes key presses, context-menu events and activity results on to
 * registered listeners, and implements the view interface by delegating status text and dialogs to
 * an injected BaseView. Each activity it starts for a result gets a request code from a static
 * counter. The matching callback is kept in a static map until onActivityResult removes it and
 * runs it. closeActivity with a bundle writes the same extra key that onActivityResult reads, so
 * an activity built on this class can hand a bundle back to its caller's callback. Dialog methods
 * do nothing once onDestroy has run.
 */
package norrolio.gameconsole.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import norrolio.common.mvc.BaseView;
import norrolio.common.mvc.IView;

public class BaseActivity extends Activity implements IView, ActivityControlProvider {

	private static final String CREATED_FIRST_TIME = "createdFirstTime";

	private BaseView mBaseView;
	/**
	 * Set in onDestroy and read by isDestroyed and the dialog methods, which skip showing anything
	 * after destruction.
	 */
	private boolean mDestroyed = false;

	/**
	 * Guarded by synchronizing on the list itself; addListener keeps each listener in it once.
	 */
	protected List<Listener> mListeners = new ArrayList<Listener>();

	private Handler mHandler;

	/**
	 * Static, so it is shared by all instances: holds the class name of the activity last closed
	 * through closeActivity or left with the back key.
	 */
	protected static String sLastActivity;

	/**
	 * Stays true on a fresh creation; after a restore it takes the value written in
	 * onSaveInstanceState.
	 */
	protected boolean mCreatedForTheFirstTime = true;

	/**
	 * Starting value of the request codes passed to startActivityForResult(); incremented on every request.
	 */
	private static int mRequestCode = 0xBEEF;
	/**
	 * A map that is used to persist the association between an ActivityResultCallback and an Intent's request code.
	 */
	private static Map<Integer,ActivityResultCallback> mRequestCodesToActivityResultCallbacksMap = new HashMap<Integer, ActivityResultCallback>();

	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		mBaseView = MoDi.getInjector(this).getInstance(BaseView.class);
		Ln.v("life-cycle onCreate() %s", getClass().getSimpleName());

		// Bound to the main looper, so runnables posted through getHandler run on the UI thread
		// whatever thread posts them.
		mHandler = new Handler(Looper.getMainLooper());

		if (savedState != null)
		{
			// Defaults to false if the key is missing from the restored bundle.
			mCreatedForTheFirstTime = savedState.getBoolean(CREATED_FIRST_TIME, false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The framework state is saved first, then the flag is written.
		super.onSaveInstanceState(outState);
		outState.putBoolean(CREATED_FIRST_TIME, mCreatedForTheFirstTime);
	}

	protected Handler getHandler() {
		return mHandler;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		Ln.v("life-cycle onDestroy() %s", getClass().getSimpleName());
		mDestroyed = true;
	}

	@Override
	public boolean isDestroyed()
	{
		return mDestroyed;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		synchronized (mListeners) {
			for (Listener l : mListeners) {
				// Every listener is asked, even after one has handled the key; the event counts as
				// consumed if any returns true, and only otherwise reaches the default handling.
				if (l.onKeyDown(keyCode, event)) {
					result = true;
				}
			}
		}
		// The class name is recorded whether or not a listener consumed the back key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			sLastActivity = getClass().getName();
		return result || super.onKeyDown(keyCode, event);
	}

	@Override
	public void addListener(Listener listener) {
		synchronized (mListeners) {
			// Removing first keeps the listener unique and moves it to the end, so adding it again
			// changes the order in which listeners are called.
			mListeners.remove(listener);
			mListeners.add(listener);
		}
	}

	@Override
	public void removeListener(Listener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The inflater is fetched only when a listener exists to use it; with no listeners it
		// stays null and the loop does nothing.
		MenuInflater inflater = mListeners.size() > 0 ? getMenuInflater() : null;
		synchronized (mListeners) {
			for (Listener l : mListeners) {
				l.onCreateContextMenu(menu, v, menuInfo, inflater);
			}
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		synchronized (mListeners) {
			for (Listener l : mListeners) {
				// Same any-listener-wins rule as onKeyDown.
				if (l.onContextItemSelected(item)) {
					result = true;
				}
			}
		}

		return result || super.onContextItemSelected(item);

	}

	@Override
	public void registerViewForContextMenu(View v) {
		registerForContextMenu(v);
	}

	@Override
	public void unregisterViewForContextMenu(View v) {
		unregisterForContextMenu(v);
	}

	@Override
	public void openContextMenuForView(View v) {
		openContextMenu(v);
	}

	@Override
	public void startLocalActivity(Class<?> cls) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, cls);
		startActivity(intent);
	}

	@Override
	public void startLocalActivity(Class<?> cls, Bundle parameters) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, cls);
		if (parameters != null)
			intent.putExtras(parameters);
		startActivity(intent);
	}

	@Override
	public void closeWithResult(int resultCode) {
		setResult(resultCode);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Bundle passedOnBudnle = null;
		// A code in the map came from internalStartLocalActivityForResult, and its callback gets
		// only the extra bundle; any other code goes to every listener with the raw Intent.
		if (mRequestCodesToActivityResultCallbacksMap.containsKey(requestCode)) {
			// Removing the entry means each callback runs at most once; a later result with the
			// same code falls through to the listeners.
			ActivityResultCallback activityResultCallback = mRequestCodesToActivityResultCallbacksMap.remove(requestCode);
			// When the started activity finishes without a result Intent, the callback gets a null
			// bundle.
			if (data != null) {
				passedOnBudnle = data.getBundleExtra("norrolio.gameconsole.activities.ActivityControlProvider.ExtraBundle");
			}
			activityResultCallback.onResult(resultCode, passedOnBudnle);
		} else {

			synchronized (mListeners)
			{
				for (Listener l : mListeners)
				{
					l.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}

	private void internalStartLocalActivityForResult(Class<?> cls, ActivityResultCallback activityResultCallback, Bundle parameters)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(this, cls);

		if (parameters != null)
			intent.putExtras(parameters);

		// Incremented before use, so the first request uses the starting value plus one and each
		// later request the next number.
		mRequestCode++;
		// The callback must be in the map before onActivityResult sees this code, otherwise the
		// result goes to the listeners instead.
		mRequestCodesToActivityResultCallbacksMap.put(mRequestCode, activityResultCallback);

		startActivityForResult(intent, mRequestCode);
	}

	@Override
	public void startLocalActivityForResult(Class<?> cls, ActivityResultCallback activityResultCallback) {
		internalStartLocalActivityForResult(cls, activityResultCallback, null);
	}

	@Override
	public void startLocalActivityForResult(Class<?> cls, ActivityResultCallback activityResultCallback, Bundle parameters) {
		internalStartLocalActivityForResult(cls, activityResultCallback, parameters);
	}

	// ---- IView ----

	@Override
	public void setRootLayout(View v) {
	}

	/**
	 * The activity keeps no root layout of its own: setRootLayout ignores its argument and this
	 * always returns null.
	 */
	@Override
	public View getRootLayout() {
		return null;
	}

	@Override
	public void removeFromParent() {
	}

	@Override
	public void executeOnUiThread(Runnable runnable) {
		runOnUiThread(runnable);
	}

	@Override
	public void setStatusText(String status) {
		mBaseView.setStatusText(status);
	}

	@Override
	public void setStatusText(int statusStringId) {
		mBaseView.setStatusText(statusStringId);
	}

	@Override
	public void showMessage(Activity mainActivity, String title, String message, boolean modal)
	{
		// Checks this activity's own destroyed flag, not that of mainActivity.
		if (!mDestroyed)
			mBaseView.showMessage(mainActivity, title, message, modal);
	}

	@Override
	public void showMessage(Activity mainActivity, String title, String message,
			DialogInterface.OnClickListener onOkClick, boolean modal)
	{
		if (!mDestroyed)
			mBaseView.showMessage(mainActivity, title, message, onOkClick, modal);
	}

	@Override
	public void showCustomMessage(Activity mainActivity, String title, String message,
			ArrayList<String> buttonsTexts, DialogInterface.OnClickListener button1OnClick, DialogInterface.OnClickListener button2OnClick,
			boolean modal)
	{
		if (!mDestroyed)
			mBaseView.showCustomMessage(mainActivity, title, message, buttonsTexts, button1OnClick, button2OnClick, modal);
	}

	@Override
	public void showYesNoMessage(Activity mainActivity, String title, String message,
			DialogInterface.OnClickListener onOkClick, DialogInterface.OnClickListener onNoClick, boolean modal)
	{
		if (!mDestroyed)
			mBaseView.showYesNoMessage(mainActivity, title, message, onOkClick, onNoClick, modal);
	}

	@Override
	public Activity getActivity()
	{
		return this;
	}

	@Override
	public void closeActivity()
	{
		// No result is set, so a caller that started this activity for a result gets
		// RESULT_CANCELED with no data, and a registered callback gets a null bundle.
		finish();
		sLastActivity = getClass().getName();
	}

	@Override
	public void closeActivity(int activityResultCode, Bundle activityResultBundle)
	{
		Intent data = new Intent();
		// Same key that onActivityResult reads, so a caller that started this activity with a
		// callback receives activityResultBundle in onResult.
		data.putExtra("norrolio.gameconsole.activities.ActivityControlProvider.ExtraBundle", activityResultBundle);
		setResult(activityResultCode, data);
		sLastActivity = getClass().getName();
		finish();
	}

	@Override
	public void close()
	{
		closeActivity();
	}

	@Override
	public void showToast(String message)
	{
		final String toastMessage = message;
		// Posted to the UI thread so showToast can be called from any thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, toastMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void showToast(int messageResId)
	{
		// getString throws Resources.NotFoundException for an unknown resource id.
		showToast(getResources().getString(messageResId));
	}

	@Override
	public void share(String chooserTitle, String subject, String text) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lets the user pick the receiving app; chooserTitle is its heading.
		startActivity(Intent.createChooser(shareIntent, chooserTitle));
	}
}
