package com.dalrodex.gcm.services;

import java.util.List;

/**
 * Device and application facts needed before registering for push messages.
 */
public interface IAppProvider {
	/**
	 * Check that this module can access play services.
	 *
	 * @return true if play services installed / running.
	 */
	boolean checkPlayServices();

	/**
	 * Returns the versionCode of the current application.
	 */
	int getAppVersion();

    /**
     * get list of installed apps from the device
     * @return package names of the installed apps
     */
    List<String> getInstalledApps();

}
