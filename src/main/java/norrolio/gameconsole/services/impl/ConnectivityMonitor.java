/*
 * Answers connectivity questions using the system ConnectivityManager and TelephonyManager,
 * fetched once in the constructor and reused by each check.
 */
package norrolio.gameconsole.services.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;

import norrolio.gameconsole.services.IConnectivityMonitor;

public class ConnectivityMonitor implements IConnectivityMonitor {

	private final Context mContext;
	private final ConnectivityManager mConnectiviryMgr;
	private final TelephonyManager mTeleManager;

	@Inject
	public ConnectivityMonitor(Context context) {
		mContext = context;
		mConnectiviryMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		mTeleManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public boolean isConnected() {
		return AndroidUtils.isConnected(mContext);
	}

	@Override
	public boolean isMobileInternetConnected() {
		// getNetworkInfo can return null where the device has no such network type, so the null
		// test must come before isConnected.
		return (mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected());
	}

	@Override
	public boolean isRoaming() {
		boolean roaming = mTeleManager.isNetworkRoaming();
		boolean wifiConnected = (mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
		// Roaming is reported only while Wi-Fi is not connected. For example, cellular roaming
		// with Wi-Fi up gives false.
		return roaming && !wifiConnected;
	}

	@Override
	public boolean isWiFiConnected() {
		return (mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && mConnectiviryMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected());
	}

}
