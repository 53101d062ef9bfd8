package com.dalrito.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The SDK's settings. Each keeps its value in the preferences under its id; the tracking
 * endpoint may change them in its answer (see {@link #update(JSONObject)}).
 */
public class RemoteConfig implements SdkConfig {
	private static RemoteConfig instance = null;

	private final Context context;
	public final SharedPreferences preferences;
	final SparseArray<Setting> settingsById = new SparseArray<Setting>();
	/** The version of this set of settings; setting changes are logged under it. */
	final int configVersion = 1;

	/** Zero turns off the wake lock that SdkService holds while it takes an intent. */
	public final IntSetting startupDelayMs;
	/** The most events sent in one request (0: no limit); also, zero makes the triggers
	 *  listen for broadcasts, and anything else makes them poll with alarms. */
	public final IntSetting maxBatchSize;
	/** The wait before a failed send is retried, and the period of the network polls. */
	public final LongSetting hourlyRetryMs;
	/** How long a send waits for Wi-Fi before it goes anyway (0: it does not wait). */
	public final LongSetting networkWaitMs;
	/** The size at which the record log is moved to its archive. */
	public final LongSetting maxLogSize;

	private RemoteConfig(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("RC", Context.MODE_PRIVATE);
		// Ids 1 to 5 are the keys in the preferences and in an answer's "settings", so changing
		// one orphans the stored value.
		startupDelayMs = new IntSetting(this, 1, 0);
		maxBatchSize = new IntSetting(this, 2, 50);
		hourlyRetryMs = new LongSetting(this, 3, 3600000L);
		networkWaitMs = new LongSetting(this, 4, 0L);
		maxLogSize = new LongSetting(this, 5, 65536L);
	}

	/**
	 * Creates the settings for the application, once.
	 */
	public static synchronized void init(Context context) {
		final Context appContext = context.getApplicationContext();
		// A different application context replaces the settings.
		if (instance == null || instance.context != appContext)
			instance = new RemoteConfig(appContext);
	}

	/**
	 * @return the settings, or null before {@link #init(Context)}
	 */
	public static RemoteConfig getInstance() {
		return instance;
	}

	/**
	 * Applies new values given by setting id, e.g. {"4": "600000"}; unknown ids are left out.
	 */
	void update(JSONObject values) throws SchedulingException {
		if (values == null)
			return;
		for (Iterator it = values.keys(); it.hasNext(); ) {
			final String id = (String) it.next();
			// An id that is not a number throws NumberFormatException and ends the update.
			// Settings already applied stay changed.
			final Setting setting = settingsById.get(Integer.parseInt(id));
			if (setting != null)
				setting.setValue(setting.parse(values.optString(id)));
		}
	}
}
