/*
 * Handles incoming GCM intents on the IntentService worker thread. The message type decides what
 * happens: send-error and deleted types are only logged. A regular message has its "data" extra
 * converted into a Message and passed to the IPushManager from ServiceProvider. A null or empty
 * Message is instead logged and reported to analytics as rejected. In every case, including empty
 * extras, the wake lock taken by GcmBroadcastReceiver is released at the end.
 */
package com.dalrodex.utils.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalrodex.gcm.services.IPushManager;
import com.dalrodex.gcm.services.ServiceProvider;
import com.dalrodex.gcm.services.impl.Analytics;
import com.dalrodex.utils.L;
import com.dalrodex.utils.gcm.data.Message;
import com.dalrodex.utils.gcm.handlers.NotificationLogInfo;
import com.dalrodex.utils.tools.MetadataAdapterTool;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 19860309;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty or missing extras skip all handling; only the wake-lock release below still runs.
        if (extras != null && !extras.isEmpty()) {
            // has effect of unparcelling Bundle
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                L.e("GcmIntentService.onHandleIntent: error=%s", messageType);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                L.e("GcmIntentService.onHandleIntent: error=%s", messageType);
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // MetadataAdapterTool turns the "data" string into a Message; a null result and an
                // empty message are both handled as a rejection.
                final Message msg = MetadataAdapterTool.toObject(extras.getString("data"), Message.class);
                if ((msg == null) || msg.isEmpty()) {
                    L.e("GcmIntentService.onHandleIntent: the message is empty");
                    // The analytics path combines the package name with the REJECTED event and the
                    // INVALID_JSON reason.
                    new Analytics().logAnalytics(String.format("%s/notification/event=%s/reason=%s", getPackageName(), NotificationLogInfo.Event.REJECTED, NotificationLogInfo.Reason.INVALID_JSON));
                } else {
                    // Hands the message to whatever IPushManager ServiceProvider supplies; display
                    // and further handling happen there.
                    ServiceProvider.getInstance(IPushManager.class).onMsgReceived(msg);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
