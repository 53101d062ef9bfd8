/*
 * Answers the two shipping alarms that AndroidRemoteLogger schedules by calling dumpNow on the
 * singleton; broadcasts with any other action are ignored. When a deferred dump fails,
 * penalizeDumpDeferredDelay is called first, and then enableDeferredDump runs for every deferred
 * alarm.
 */
package norrolio.common.logger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.utils.L;

public class OnLogAlarmReceiver extends BroadcastReceiver {
	public static final String			ACTION_ALARM_START_FROM_REPEATING_DUMP      = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_REPEATING";
	public static final String			ACTION_ALARM_START_FROM_DEFERRED_DUMP       = "com.norrolio.gameconsole.alarm.START_LOG_SHIPPING_FROM_DEFERRED";

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if (action.equals(ACTION_ALARM_START_FROM_REPEATING_DUMP) || action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {
			final AndroidRemoteLogger remoteLogger = AndroidRemoteLogger.getInstance();

			String source = null;
			// The source label is used only in the debug message below.
			if (action.equals(ACTION_ALARM_START_FROM_REPEATING_DUMP)) source = "Repeating Dump";
			else source = "Deferred Dump";
			
			L.d("OnLogAlarmReceiver - Log alarm triggered - shipping logs, source: " + source);
			
			// Ship log now
			final boolean success = remoteLogger.dumpNow();

			// If was a deferred dump
			if (!success && action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {
				// Penalize for next incremental
				remoteLogger.penalizeDumpDeferredDelay("OnLogAlarmReceiver (invoked by deferredDump() alarm) - dumpNow()  failed.");
			}	
			
			// Runs whether or not dumpNow succeeded.
			if (action.equals(ACTION_ALARM_START_FROM_DEFERRED_DUMP)) {
				// Re-enable the ability to use the deferred
				remoteLogger.enableDeferredDump();
			}
		} // if ...
	} // onReceive(...
}
