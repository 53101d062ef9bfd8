/*
 * Logs each package-state broadcast, then restarts the notifications manager, but only when the
 * SDK returns a manager and that manager has notifications enabled.
 */
package norrolio.common.services.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.L;

import norrolio.common.DalrodexSdk;

public class PackageStateChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (L.isEnabled()) {
			L.d(intent.getAction() + ": " + intent.getDataString());
		}

		GameNotificationsManager notificationsManager = DalrodexSdk.getNotificationsManager();
		// A null manager is skipped, so the broadcast is then only logged.
		if (notificationsManager != null && notificationsManager.getNotificationsEnabled() == true) {
			notificationsManager.start();
		}
	}

}
