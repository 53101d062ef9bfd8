package com.dalrito.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Takes the app's calls to the SDK (app start and close, events) to {@link SdkService} as
 * intents.
 */
public class SdkBootReceiver {
	static final String ACTION_APP_STARTED = "com.dalrito.sdk.APP_STARTED";
	static final String ACTION_APP_CLOSED = "com.dalrito.sdk.APP_CLOSED";
	/** Launch data: the debug flag given to appStarted. */
	static final String EXTRA_DEBUG = "LD";
	/** Launch data: the app key given to appStarted, in place of the manifest's. */
	static final String EXTRA_KEY = "LK";

	private static Context appContext = null;

	/**
	 * Starts the service with an app-start intent.
	 * @param context a Context
	 * @param debug forces the service's state settings on (see {@link SdkSettings})
	 * @param extras more extras for the intent, or null
	 * @param key the app key, or null for the one in the manifest
	 * @return true if the service was found
	 */
	public static boolean appStarted(Context context, boolean debug, Bundle extras, String key) {
		// Kept statically so getEventTracker works once appStarted has run.
		appContext = context.getApplicationContext();
		final Intent intent = new Intent(context, SdkService.class).setAction(ACTION_APP_STARTED);
		// The caller's extras go in first, so the debug and key extras override any with the same
		// names.
		if (extras != null)
			intent.putExtras(extras);
		intent.putExtra(EXTRA_DEBUG, debug);
		if (key != null)
			intent.putExtra(EXTRA_KEY, key);
		// startService returns null when no such service is found.
		return context.startService(intent) != null;
	}

	public static void appClosed(Context context) {
		context.startService(new Intent(context, SdkService.class).setAction(ACTION_APP_CLOSED));
	}

	/**
	 * @return a tracker for the app, or null before appStarted
	 */
	public static EventTracker getEventTracker() {
		// Each call builds a new tracker.
		return appContext == null ? null : new EventTracker(appContext);
	}

	public static void sendEventData(Context context, Bundle data) {
		// The intent has no action, so the service takes it as event data.
		context.startService(new Intent(context, SdkService.class).putExtras(data));
	}

	/**
	 * Describes extras for an error report, e.g. "{ED={...}, EDB=1}".
	 */
	public static String describeExtras(Bundle extras) {
		if (extras == null)
			return "null";
		final StringBuilder builder = new StringBuilder("{");
		for (String key : extras.keySet()) {
			// The separator goes before every entry but the first.
			if (builder.length() > 1)
				builder.append(", ");
			builder.append(key).append('=').append(extras.get(key));
		}
		return builder.append('}').toString();
	}

	/**
	 * @return the extras of an app-start intent, or null for any other intent
	 */
	public static Bundle extractLaunchData(Intent intent) {
		return intent != null && isAppStartIntent(intent) ? intent.getExtras() : null;
	}

	public static boolean isAppStartIntent(Intent intent) {
		// The intent must not be null here; extractLaunchData checks it first.
		return ACTION_APP_STARTED.equals(intent.getAction());
	}
}
