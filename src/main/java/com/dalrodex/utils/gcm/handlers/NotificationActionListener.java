/*
 * Carries a message's JSON through a notification click and hands the parsed Message to the push
 * manager. createIntent builds the pending broadcast attached to a notification. onReceive runs
 * when that broadcast fires, parses the JSON back and passes a valid message to
 * IPushManager.onNotificationClicked.
 */
package com.dalrodex.utils.gcm.handlers;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.gcm.services.IPushManager;
import com.dalrodex.gcm.services.ServiceProvider;
import com.dalrodex.utils.L;
import com.dalrodex.utils.gcm.data.Message;
import com.dalrodex.utils.tools.MetadataAdapterTool;

public class NotificationActionListener extends BroadcastReceiver {

    /** action of the notification click broadcast */
    public static final String ACTION = "com.dalrodex.utils.intent.NOTIFICATIONACTION";
    //label for Message
    public static final String PARAM_MSG = "param_msg";


    /**
     * Creates the PendingIntent that is broadcast when a notification is clicked.
     *
     * @param context
     * @param messageAsJson
     * @return pending intent
     */
    public static PendingIntent createIntent(Context context, final String messageAsJson) {
        Intent intent = new Intent(ACTION);
        intent.putExtra(PARAM_MSG, messageAsJson);
        // Android ignores extras when it matches pending intents. With request code 0 and
        // FLAG_CANCEL_CURRENT, each call therefore cancels the previous one, and only the most
        // recently created intent stays usable.
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        return pendingIntent;
    }

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {

        //extract the message
        Bundle bundle = intent.getExtras();
        // This is the JSON string that createIntent stored under PARAM_MSG.
        String messageAsJson = bundle.getString(PARAM_MSG);

        Message msg = MetadataAdapterTool.toObject(messageAsJson, Message.class);

        // A null parse result, or a message that fails Message.isEmpty, is logged and dropped and
        // never reaches the push manager.
        if (msg == null || msg.isEmpty()) {
            L.e("GcmIntentService.onHandleIntent: the message is empty");
            return;
        }

        ServiceProvider.getInstance(IPushManager.class).onNotificationClicked(msg);

	}


}
