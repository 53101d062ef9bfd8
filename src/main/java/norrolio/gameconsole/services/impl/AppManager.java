/*
 * Keeps each catalog game's stored state in step with what the device actually has installed, and
 * installs or launches games according to that state. activateApp branches on the state: a
 * Downloaded game is handed to the response strategy for APK install, and an Installed game goes
 * through launchApp. updateAppState asks the package manager, via the private isInstalled query,
 * whether the package is present. It then moves the stored copy to Installed or Remote and writes
 * it back to the local repository. cleanup runs that check over every stored app.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.IHttpClientFactory;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executor;

import norrolio.common.mvc.INavigationManager;
import norrolio.common.utils.ProcessUtils;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppManager;
import norrolio.gameconsole.services.IConnectivityMonitor;

public class AppManager implements IAppManager {

	protected static final String TAG = "Application Manager";

	private final IAppRepository mLocalRepo;
	private final Context mContext;
	private final IHttpClientFactory mHttpClientFactory;
	private final Executor mExecutor;
	private final IConnectivityMonitor mConnectivityMonitor;
	private final IAnalyticsManager mAnalyticsManager;
	private Thread mThread;

	@Inject
	public AppManager(IAppRepository localRepo,
					  IHttpClientFactory restClientFactory,
					  Context context,
					  Executor executor,
					  IConnectivityMonitor connectivityMonitor,
					  IAnalyticsManager analyticsManager,
					  INavigationManager navigationManager)
			throws IOException {
		mLocalRepo = localRepo;
		mContext = context;
		mHttpClientFactory = restClientFactory;
		mExecutor = executor;
		mConnectivityMonitor = connectivityMonitor;
		mAnalyticsManager = analyticsManager;
	}

	/**
	 * Context.deleteFile only removes files in the app's private files directory, so only the name
	 * after the last '/' is passed. For example, ".../files/game.apk" deletes "game.apk". Market
	 * apps and null or empty paths are left alone.
	 */
	private void deleteAPK(Application app) {
		if (app.isMarketApp() || (app.getAPKPath() == null || Uri.EMPTY.equals(app.getAPKPath()))) {
			return;
		}
		String filePath = app.getAPKPath().toString();
		int index = filePath.lastIndexOf('/');
		mContext.deleteFile(filePath.substring(index + 1));
	}


	/**
	 * The category decides which activities the query can see; the scan stops at the first
	 * activity whose package name matches.
	 */
	private boolean isInstalled(String packageName, String category) {
		boolean installed = false;
		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(category);
		List<ResolveInfo> list;
		list = mContext.getPackageManager().queryIntentActivities(mainIntent, 0);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).activityInfo.applicationInfo.packageName
					.equals(packageName)) {
				installed = true;
				break;
			}
		}
		return installed;
	}

	@Override
	public void activateApp(Application app, ActivationResponseStrategy response) {
		if (app == null)
			throw new IllegalArgumentException("app can't be null");

		if (response == null)
			throw new IllegalArgumentException("response can't be null");

		// Only Downloaded and Installed lead to an action; any other state is logged and the call
		// returns with nothing done.
		switch (app.getState()) {
			case Downloaded:
				mAnalyticsManager.GameInstallStart(app);
				response.installApk(app.getAPKPath(), 101);
				break;

			case Installed:
				// Launch failures are logged here rather than passed on, so the caller gets no
				// signal that the launch did not happen.
				try {
					launchApp(app);
				} catch (Exception e) {
					Ln.e(e, "Can't launch: %s", app.getExternalId());
				}

				break;

			default:
				Ln.e("WTF? unknown state: %s", app.getState());
				return;
		}
	}

	@Override
	public void cleanup() {
		try {
			// An IOException from reading the list, or from any one updateAppState, ends the loop
			// there, so later apps are not checked.
			List<Application> installedApps = mLocalRepo.getAll();
			for (int i = 0; i < installedApps.size(); i++) {
				Application installedApp = installedApps.get(i);
				updateAppState(installedApp);
			}
		} catch (IOException e) {
			Ln.e(e, "cleanup threw an IOException");
			e.printStackTrace();
		}
	}

	@Override
	public IReadableAppRepository getLocalRepository() {
		return mLocalRepo;
	}

	@Override
	public int getNumberAppsRunning() {
		
		IReadableAppRepository localRepo = getLocalRepository();
		int numRunningPSGApps = 0;
		try {
			// Stays 0 when the repository cannot be read.
			numRunningPSGApps = ProcessUtils.getListOfRunningGameConsoleApps(mContext, localRepo.getAll()).size();
		} catch (IOException e) {
			Ln.e(e);
		}
		return numRunningPSGApps;

	}

	@Override
	public boolean isInstalled(String packageName) {
		// The launcher category is queried only when no INFO-category activity of the package
		// matched.
		return isInstalled(packageName, "android.intent.category.INFO")
				|| isInstalled(packageName, Intent.CATEGORY_LAUNCHER);
	}

	@Override
	public boolean isInstalled(Application app) {
		return isInstalled(app.getPackage());
	}

	@Override
	public void launchApp(Application app) throws Exception {
		if (app == null) {
			Ln.e("Application is null - returning");
			return;
		}

		// A null app only logs, while a wrong state throws, so callers must handle both outcomes.
		if (app.getState() != Application.State.Installed) {
			throw new Exception(AndroidUtils.usFormat("Cannot launch a application - invalid state: %s", app.getState()));
		}

		Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(app.getPackage());
		// Tells the started game which package launched it.
		intent.putExtra("game.launch.source", mContext.getPackageName());

		// Flags already on the launch intent are kept and the new ones are ORed in.
		int flags = intent.getFlags();
		flags |= Intent.FLAG_ACTIVITY_NEW_TASK;
		flags |= Intent.FLAG_ACTIVITY_CLEAR_TOP;

		if (Build.VERSION.SDK_INT >= 11) {
			// Intent.FLAG_ACTIVITY_CLEAR_TASK added in SDK 11
			flags |= 0x00008000;
		}

		intent.setFlags(flags);
		if (Ln.isDebugEnabled()) {
			Ln.d("intent retreived - launching with game Externalid: %s", app.getExternalId());
		}
		mContext.startActivity(intent);
	}

	@Override
	public Application updateAppState(Application app) throws IOException {

		boolean appIsInstalled = isInstalled(app);
		Ln.d("updateAppState: Checking: App %s - %s (state: %s) - installed: %b",
				app.getName(),
				app.getPackage(),
				app.getState(),
				appIsInstalled);

		// The decision below uses the passed app's state, but the change is written to this fresh
		// copy read by ID, and that copy is returned even when nothing changed.
		Application targetApp = mLocalRepo.get(app.getID());
		Application.State nextState = app.getState();

		// Worked cases: Downloaded and present gives APK deleted, path cleared, state Installed;
		// Installed and absent gives Remote; any other pairing keeps the state unchanged.
		if (app.getState() != Application.State.Installed && appIsInstalled) {
			Ln.d("updateAppState: App is installed - updating state", app.getName());
			if (app.getState() == Application.State.Downloaded) {
				deleteAPK(app);
			}

			nextState = Application.State.Installed;
			targetApp.setAPKPath(Uri.EMPTY);
		} else if (app.getState() == Application.State.Installed && !appIsInstalled) {
			Ln.d("updateAppState: App %s installed locally but has been removed - Updating state", app.getName());
			nextState = Application.State.Remote;
		}

		// The repository is written only on a state change; a failed update is logged, so the
		// returned object may hold a state that was not saved.
		if (nextState != app.getState()) {
			try {
				targetApp.setState(nextState);
				mLocalRepo.update(targetApp);
			} catch (Exception e) {
				Ln.e(e, "Cannot update application state to %s for app: %s", nextState, app.getPackage());
			}
		}

		return targetApp;
	}
}
