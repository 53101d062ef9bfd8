/*
 * Answers device and app queries through the package manager and Google Play services. It reports
 * whether Play services are usable, this app's version code, and the package names of installed
 * apps.
 */
package com.dalrodex.gcm.services.impl;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dalrodex.gcm.services.IAppProvider;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppProvider implements IAppProvider {
    private Context mContext;

	public AppProvider(Context context) {
        mContext = context;
	}

	/**
	 * Check if the device is able to run Google plays service (Like GCM).
	 */
	@Override
	public boolean checkPlayServices() {

		// Any status other than SUCCESS counts as unavailable, including statuses the user could
		// resolve by updating.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * @return Application's version code from the {@code PackageManager}
	 */
	@Override
	public int getAppVersion() {
		// Defaults to 1, so a failed lookup of this app's own package still returns a usable
		// version code.
		int versionCode = 1;
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			L.e(e, "Error while getting the app version");
		}
		return versionCode;
	}

    /**
     *
     * @return installed apps.
     */
    @Override
    public List<String> getInstalledApps() {
        // When no packages are returned, the immutable empty list is handed back, so callers must
        // not add to it. Otherwise a new list sized to the package count is filled with package
        // names in the package manager's order.
        List<String> appsList = Collections.emptyList();
        List<ApplicationInfo> packages = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        if ( packages.size() > 0 ) {
            appsList = new ArrayList<String>(packages.size());
            for (ApplicationInfo packageInfo : packages) {
                appsList.add(packageInfo.packageName);
            }
        }
        return appsList;
    }

}
