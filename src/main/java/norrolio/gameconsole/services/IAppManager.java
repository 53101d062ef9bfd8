package norrolio.gameconsole.services;

import android.net.Uri;

import java.io.IOException;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.IReadableAppRepository;

/**
 * Knows which of the console's apps are installed, launches them and keeps their stored state in
 * line with the device.
 */
public interface IAppManager {
	/**
	 * Carries out the install of a downloaded APK for activateApp.
	 */
	public interface ActivationResponseStrategy {
		public void installApk(Uri apk, int requestId);
	}

	/**
	 * A downloaded APK is installed through response.installApk.
	 */
	public void activateApp(Application app, ActivationResponseStrategy response);

	public void cleanup();

	public IReadableAppRepository getLocalRepository();

	public int getNumberAppsRunning();

	/**
	 * True when the package is installed on the device.
	 */
	public boolean isInstalled(String packageName);

	public boolean isInstalled(Application app);

	public void launchApp(Application app) throws Exception;

	/**
	 * Returns the app with its stored state matched to the device.
	 */
	public Application updateAppState(Application app) throws IOException;
}
