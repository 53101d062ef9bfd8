package com.dalrito.sdk;

import android.content.Context;

import com.dalrito.sdk.storage.Logger;

/**
 * Hands the SDK service the messages that the triggers release.
 */
public class MessageStore {
	private static MessageStore instance = null;

	private final Context context;

	private MessageStore(Context context) {
		this.context = context;
	}

	public static synchronized MessageStore getInstance(Context context) {
		// A different application context gets a fresh instance.
		final Context appContext = context.getApplicationContext();
		if (instance == null || instance.context != appContext)
			instance = new MessageStore(appContext);
		return instance;
	}

	/**
	 * Sends a message to the service now.
	 * @param errorCode the message
	 * @param waitTime the elapsed-realtime deadline the message waited for, or 0 if it did not
	 * wait
	 */
	public void insertMessageWait(ErrorCode errorCode, long waitTime) throws SchedulingException {
		// waitTime is only logged; the message goes out at once, with no extras, either way.
		Logger.debug(25, 292, errorCode.getTag(), waitTime);
		AlarmScheduler.sendToService(context, errorCode, null);
	}
}
