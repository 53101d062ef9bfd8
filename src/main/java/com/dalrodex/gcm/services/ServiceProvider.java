/*
 * Holds one process-wide push manager and hands it out by interface type. init builds it from a
 * file-backed message repository, the configured Google sender id and the Android-backed providers
 * and settings, and getInstance returns it.
 */
package com.dalrodex.gcm.services;

import android.content.Context;

import com.dalrodex.gcm.services.impl.Analytics;
import com.dalrodex.gcm.services.impl.AndroidServiceProvider;
import com.dalrodex.gcm.services.impl.AppProvider;
import com.dalrodex.gcm.services.impl.ClientDataProvider;
import com.dalrodex.gcm.services.impl.ClientSettings;
import com.dalrodex.gcm.services.impl.FileSystemPushMsgRepo;
import com.dalrodex.gcm.services.impl.PushManager;
import com.dalrodex.playscapeapp.DalrodexConfig;

public class ServiceProvider  {

	private static IPushManager sInstance;

	@SuppressWarnings("unchecked")
	public static <T> T getInstance(Class<T> type) {
		// Only IPushManager is served; any other type gets null, and IPushManager also gets null
		// until init has run.
		if (type == IPushManager.class) {
			return (T) sInstance;
		}

		return null;
	}

	/**
	 * Each call replaces the shared instance with a newly wired one.
	 */
	public static void init(Context context) {
		sInstance = new PushManager(context, new FileSystemPushMsgRepo(context), DalrodexConfig.getInstance()
				.getGoogleSenderId(), new ClientDataProvider(context), new ClientSettings(context), new AppProvider(
				context), new AndroidServiceProvider(context), new Analytics());
	}
}
