/*
 * Turns push-message actions into Android calls. Opening an app, the store page or a URL all build
 * an intent and pass it to one shared activity starter. sendNotification posts a single
 * notification whose tap hands the message, serialized to JSON, to the notification action
 * listener.
 */
package com.dalrodex.gcm.services.impl;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dalrodex.gcm.services.IAndroidServiceProvider;
import com.dalrodex.utils.L;
import com.dalrodex.utils.gcm.data.Message;
import com.dalrodex.utils.gcm.handlers.MarketLink;
import com.dalrodex.utils.gcm.handlers.NotificationActionListener;
import com.dalrodex.utils.tools.MetadataAdapterTool;

/**
 * The services of this class create the real api calls to Android.
 */
public class AndroidServiceProvider implements IAndroidServiceProvider {

	/**
	 * Fixed id, so posting a new notification replaces the one already shown instead of adding
	 * another.
	 */
	public static final int NOTIFICATION_ID = 19860309;

	private Context mContext;

	public AndroidServiceProvider(Context context) {
		mContext = context;
	}

	/**
	 * Resolves the message's icon name to a drawable id; 0 means not found, so the stock info icon
	 * is used and the miss is logged.
	 */
	private int findIcon(Message msg) {
		int id = MetadataAdapterTool.getDrawableResource(mContext, msg.getIcon());
		if (id == 0) {
			id = android.R.drawable.ic_dialog_info;
			L.e("PushMsgHandler.findIcon: the icon not found <%s>", msg.getIcon());
		}

		return id;
	}

	@Override
	public void openApp(String packageName) {
		// getLaunchIntentForPackage returns null for a package with no launch activity; the
		// resulting exception inside tryToStartActivity is caught and nothing opens.
		tryToStartActivity(mContext.getPackageManager().getLaunchIntentForPackage(packageName));
	}

	@Override
	public void openMarket(Message msg) {
		// The store link is built from the message, then parsed into a VIEW intent.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MarketLink.buildUpon(mContext).setMessage(msg).build()
				.toString()));
		tryToStartActivity(intent);

	}

	@Override
	public void openURL(String url) {
		tryToStartActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}


    @SuppressLint("InlinedApi")
    @Override
	public void sendNotification(Message message) {
        Log.e("GCM", "PushMsgManager : sendNotification");
		// Tapping the notification fires this pending intent, which carries the whole message as
		// JSON.
		PendingIntent notificationPI = NotificationActionListener.createIntent(mContext, MetadataAdapterTool.
                toJson(message));

        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(mContext).setContentTitle(message.getTitle())
                .setSmallIcon(findIcon(message)).setContentText(message.getText()).setContentIntent(notificationPI).
                        setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setAutoCancel(true);

        // Priority is set only on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

		NotificationManager notificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, nBuilder.build());
	}

	/**
	 * NEW_TASK is required because the context may not be an activity. Any exception, such as no
	 * activity matching the intent, is caught and reported as false.
	 */
	public boolean tryToStartActivity(Intent intent) {
		boolean success = false;

		try {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			success = true;
		} catch (Exception e) {
			// do nothing
		}

		return success;
	}

}
