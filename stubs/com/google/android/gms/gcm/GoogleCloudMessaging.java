/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging, with no
 * network: register gives a registration id made from the sender ids and the app's package;
 * getMessageType reads a received push intent's message type (a plain message when it names none).
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "message";
    public static final String MESSAGE_TYPE_DELETED = "deleted";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /**
     * Extra of a received push intent that names its message type.
     */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("No sender id");
        }
        for (String senderId : senderIds) {
            if (TextUtils.isEmpty(senderId)) {
                throw new IOException("No sender id");
            }
        }
        return TextUtils.join(",", senderIds) + ":" + mContext.getPackageName();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        // The SDK gives null for an intent whose action is not a receive; this stub never does.
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
