/*
 * Schedules a one-shot alarm broadcast and, when the broadcast arrives, reruns the push manager's
 * startup routine. startRetryExponentialBackOff arms the alarm, and onReceive acts only on a
 * broadcast that carries ACTION.
 */
package com.dalrodex.utils.gcm.handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrodex.gcm.services.IPushManager;
import com.dalrodex.gcm.services.ServiceProvider;

public class AutomaticRetryExponentialBackOff extends BroadcastReceiver {

    /** action of the repeating task */
    public static final String ACTION = "com.dalrodex.utils.intent.RETRY_BACKOFF";
    public static final String PARAM_TIME = "param_last_try_time";


    public static void startRetryExponentialBackOff(final Context context, final long nextStartTime) {
        Intent intent = new Intent(ACTION);
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // action, so only the most recently scheduled time stays armed.
        PendingIntent pendingIntent =
            PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC reads nextStartTime as wall-clock milliseconds since the epoch, not as a delay, and
        // does not wake a sleeping device.
        alarmManager.set(
            AlarmManager.RTC,
            nextStartTime,
            pendingIntent);
    }

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        if (ACTION.equals(intent.getAction())) {
            // The provider is initialised with this context before IPushManager is looked up from
            // it.
            ServiceProvider.init(context);
            ServiceProvider.getInstance(IPushManager.class).onStartup();

        }
	}

};
