/*
 * Public static entry points that forward app start, app close and event-tracker lookups to
 * SdkBootReceiver.
 */
package com.dalrito.sdk;

import android.content.Context;

public class SdkAgent {

	public static void appClosed(Context context) {
		// A null context is rejected here before SdkBootReceiver is reached.
		if (context == null)
			throw new NullPointerException("Null context given");
		SdkBootReceiver.appClosed(context);
	}

	public static boolean appStarted(final Context context) {
		return appStarted(context, null);
	}

	/**
	 * Passes false and null ahead of the optional key.
	 */
	public static boolean appStarted(final Context context, final String key) {
		return SdkBootReceiver.appStarted(context, false, null, key);
	}

	public static EventTracker getEventTracker() {
		return SdkBootReceiver.getEventTracker();
	}
}
