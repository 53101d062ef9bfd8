/*
 * Handles the game notification alarm broadcast. When notifications are enabled, an intent in the
 * "in_game_notification" category becomes a single local notification built from its extras, and
 * any other intent makes the manager show its notifications. When notifications are disabled,
 * pending syncs are cancelled through the sync service instead.
 */
package norrolio.common.services.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.utils.L;
import com.dalrodex.utils.MoDi;

import java.util.ArrayList;
import java.util.List;

import norrolio.common.services.sync.SyncService;

public class OnGameNotificationAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.norrolio.game.notifications.OnGameNotificationAlarmReceiver.ACTION";
	
	/**
	 * Builds a notification bound only to this app's package, with the fixed condition "installed"
	 * and action "launch_game". It has no promotion url or url and has the in-game flag set, and
	 * the manager displays it directly. The extras read are title, text, id, removeOnLaunch (false
	 * when absent) and icon.
	 */
	private void handleInGameNotification(final Context context, final Intent intent) {
	    final Bundle extras = intent.getExtras();
	    final String title = extras.getString("title");
	    final String msg = extras.getString("text");
	    final String id = extras.getString("id");
	    final boolean removeOnLaunch = extras.getBoolean("removeOnLaunch");
	    final String iconName = extras.getString("icon");
	    
	    final List<String> packageNames = new ArrayList<String>();
	    packageNames.add(context.getPackageName());
	    
	    final List<String> conditions = new ArrayList<String>();
	    conditions.add("installed");
	    
	    final List<String> actions = new ArrayList<String>();
	    actions.add("launch_game");
	    
	    final GameNotification notification = new GameNotification(title, msg, packageNames, conditions, 
	            actions, null, iconName, null, id, removeOnLaunch, true);
	    
	    GameNotificationsManager gameNotificationsManager = MoDi.getInjector(context).getInstance(GameNotificationsManager.class);
	    gameNotificationsManager.displayNotification(notification);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (L.isEnabled()) {
			L.d("OnGameNotificationAlarmReceiver received!");
		}
		
		SyncService syncService = MoDi.getInjector(context).getInstance(SyncService.class);
		GameNotificationsManager gameNotificationsManager = MoDi.getInjector(context).getInstance(GameNotificationsManager.class);
		
		if (gameNotificationsManager.getNotificationsEnabled() == true) {
		    // getCategories returns null when the intent has no categories, so the null check must
		    // come before contains.
		    if (intent.getCategories() != null && intent.getCategories().contains("in_game_notification")) {
		        handleInGameNotification(context, intent);
		    }
		    else {
		        gameNotificationsManager.showNotifications();
		    }
		}
		else {
			// The sync service is looked up on every broadcast but is used only on this disabled
			// path.
			syncService.cancelSync();
		}
	}

}
