package norrolio.common.services.notifications;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.utils.MoDi;

/**
 * A proxy activity that hands its start intent to the notifications manager
 * and then finishes.
 */
public class NotificationProxyActivity extends Activity {
	/**
	 * Has no UI; it always finishes, even when there is no start intent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent startIntent = getIntent();
		if (null != startIntent) {
			GameNotificationsManager gameNotificationsManager = MoDi.getInjector(this).getInstance(GameNotificationsManager.class);
			// The activity itself is passed, so the manager can start follow-up activities from an
			// activity context.
			gameNotificationsManager.handleProxiedAction(this, startIntent);
		}
		finish();
	}
}
