/*
 * Broadcast receiver that, for any broadcast delivered to it, gets the injected notifications
 * manager and starts its master decision tree.
 */
package norrolio.common.services.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

public class GameNotificationInitReceiver extends BroadcastReceiver {
	public static String ACTION = "com.norrolio.GameNotificationInitReceiver.ACTION";
	@Override
	public void onReceive(Context context, Intent intent) {
		L.d("In receiver!");
		// The manager comes from the injector bound to the receiving context, not from the SDK's
		// static accessor.
		GameNotificationsManager gameNotificationsManager = MoDi.getInjector(context).getInstance(GameNotificationsManager.class);
		gameNotificationsManager.startMasterDecisionTree();
	}
}
