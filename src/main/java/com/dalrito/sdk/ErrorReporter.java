package com.dalrito.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.dalrito.http.HttpClient2;
import com.dalrito.sdk.scheduling.EventDatabase;
import com.dalrito.sdk.scheduling.NetworkReceiver;
import com.dalrito.sdk.scheduling.ReceiverCallback;
import com.dalrito.sdk.scheduling.TriggerReceiver;
import com.dalrito.sdk.storage.Logger;
import com.dalrito.sdk.storage.RecordLog;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The worker of {@link SdkService}. It keeps each event it is handed in the {@link EventStore}
 * and sends the kept events, per {@link EventType}, to the tracking endpoint on its own thread.
 * After a failed send it has AlarmScheduler retry later. When {@link RemoteConfig#networkWaitMs}
 * is set, a send first waits for Wi-Fi through a {@link NetworkReceiver}. The callback hears when
 * the worker has nothing left to do.
 * The endpoint is the SdkService meta-data "com.dalrito.baseUrl"; the app key comes from the
 * launch data or the meta-data "com.dalrito.appKey".
 */
public class ErrorReporter implements ReceiverCallback {
	/**
	 * Both fields are static, so every ErrorReporter in the process shares one worker thread and
	 * one receiver.
	 */
	private static HandlerThread thread = null;
	private static NetworkReceiver network = null;

	private final Context context;
	private final ReportCallback callback;
	private final String appKey;
	private final EventStore store;
	private final AtomicInteger pending = new AtomicInteger();
	private Handler handler = null;
	private volatile boolean shutdown = false;

	/**
	 * @param context a Context
	 * @param callback told when the worker has nothing left to do
	 * @param launchData the extras of the app start, or null
	 */
	public ErrorReporter(Context context, ReportCallback callback, Bundle launchData) {
		// The application context is kept because the static receiver and the store outlive any
		// caller.
		this.context = context.getApplicationContext();
		this.callback = callback;
		// A key given at launch wins over the manifest one, and debug is read only from launch
		// data.
		final String key = launchData == null ? null : launchData.getString(SdkBootReceiver.EXTRA_KEY);
		final boolean debug = launchData != null && launchData.getBoolean(SdkBootReceiver.EXTRA_DEBUG);
		appKey = key != null ? key : new SdkSettings(context, debug).getAppKey();
		store = EventStore.getInstance(context);
	}

	/**
	 * Starts the worker's thread and the record log, and tracks the first install.
	 */
	public void launch() throws SchedulingException {
		// post uses this handler, so launch must run before any handle method.
		handler = new Handler(looper());
		// RemoteConfig.init must already have run, since getInstance returns null before it.
		if (RecordLog.getInstance() == null)
			RecordLog.initialize(context.getFileStreamPath("SL"), RemoteConfig.getInstance().maxLogSize);
		new EventTracker(context).trackFirstInstall();
	}

	/**
	 * Drops the queued work; events already kept stay kept.
	 */
	public void shutdown() {
		// The flag is set first, so a runnable that is already running skips both the send and the
		// callback.
		shutdown = true;
		if (handler != null)
			handler.removeCallbacksAndMessages(null);
	}

	public void handleErrorCode(ErrorCode errorCode, Bundle extras) throws SchedulingException {
		// The alarm (or message) has arrived, so its one-shot markers go.
		AlarmScheduler.resetAttempts(context, errorCode);
		// CODE_10001 sends at once. Other codes go to the receiver and post nothing but the
		// bookkeeping, so completion is still reported.
		if (errorCode == ErrorCode.CODE_10001) {
			post(true);
		} else {
			network().handleCondition(errorCode);
			post(false);
		}
	}

	public void handleEvent(Bundle extras) throws SchedulingException {
		// "EDB" is an EventType ordinal, and a value out of range throws. The event is stored
		// before any send, so a failed send keeps it.
		store.add(EventType.values()[extras.getInt("EDB")], extras.getString("ED"));
		requestSend();
	}

	/**
	 * App start and close: send what is kept.
	 */
	public void handleIntent(Intent intent) throws SchedulingException {
		requestSend();
	}

	@Override
	public boolean checkCondition(ErrorCode errorCode, boolean conditionMet) {
		// Always true: the worker never holds back a receiver's condition.
		return true;
	}

	@Override
	public void onTrigger(TriggerReceiver triggerReceiver, Intent intent) {
		try {
			triggerReceiver.handleTrigger(intent);
		} catch (SchedulingException e) {
			// A trigger failure is logged and not thrown, so the receiver goes on.
			RecordLog.logException(52, e);
		}
	}

	/**
	 * Reports an error to the endpoint, with the record log, on the calling thread.
	 */
	public static void send(Context context, Throwable error, String advertisingId, String androidId, String message, String tag) {
		final RecordLog log = RecordLog.getInstance();
		try {
			final StringBuilder trace = new StringBuilder();
			RecordLog.appendStackTrace(error, trace);
			final JSONObject body = new JSONObject();
			body.put("tag", tag);
			body.put("message", message);
			body.put("advertisingId", advertisingId);
			body.put("androidId", androidId);
			body.put("trace", trace.toString());
			if (log != null)
				body.put("log", log.readAll());
			// The archive is deleted only after the post returns, so a failed report keeps the log
			// for the next one.
			new HttpClient2(readBaseUrl(context), null, null).postJson("errors", body, false);
			if (log != null)
				log.deleteArchive();
		} catch (Exception e) {
			// Reporting never throws to its caller; every failure is only logged.
			Logger.error(52, 0, e.toString());
		}
	}

	private static String readBaseUrl(Context context) {
		try {
			final ServiceInfo info = context.getPackageManager().getServiceInfo(
					new ComponentName(context, SdkService.class), PackageManager.GET_META_DATA);
			// Null when the meta-data or the service declaration is absent.
			return info.metaData == null ? null : info.metaData.getString("com.dalrito.baseUrl");
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private static synchronized Looper looper() {
		// A thread that has quit is replaced, so handlers never get a dead looper.
		if (thread == null || !thread.isAlive()) {
			thread = new HandlerThread("SdkWorker", Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
		}
		return thread.getLooper();
	}

	/**
	 * One receiver per process, which keeps its own registration and alarms.
	 */
	private NetworkReceiver network() {
		// The lock is on the class because the field is static and shared by all instances.
		synchronized (ErrorReporter.class) {
			if (network == null)
				network = new NetworkReceiver(context, this);
			return network;
		}
	}

	private void requestSend() throws SchedulingException {
		final long wait = ((Long) RemoteConfig.getInstance().networkWaitMs.getValue()).longValue();
		if (wait > 0) {
			// The receiver sends CODE_10001 once Wi-Fi is up, or after the wait; one such entry
			// is enough.
			if (!EventDatabase.getInstance(context).hasConditionEvents(ErrorCode.CODE_10001))
				network().storeEvent(ErrorCode.CODE_10001, wait, 0);
			// post(false) still counts as work, so the completion callback fires after the wait is
			// set up.
			post(false);
		} else {
			post(true);
		}
	}

	private void post(final boolean send) {
		// Counting before posting keeps the count from reaching zero between a post and its run.
		pending.incrementAndGet();
		handler.post(new Runnable() {
			@Override
			public void run() {
				// shutdown is volatile, so the worker thread sees it as soon as it is set.
				if (send && !shutdown)
					sendKept();
				if (pending.decrementAndGet() == 0 && !shutdown)
					callback.onReportComplete();
			}
		});
	}

	/**
	 * Sends the kept events, oldest first, at most maxBatchSize per request, and forgets each
	 * batch the endpoint took. On a failure the rest stay kept and a retry is scheduled.
	 */
	private void sendKept() {
		final RemoteConfig config = RemoteConfig.getInstance();
		// The limit is read once, so a new maxBatchSize from an answer applies from the next
		// sendKept.
		final int limit = ((Integer) config.maxBatchSize.getValue()).intValue();
		try {
			final HttpClient2 client = new HttpClient2(readBaseUrl(context), null, null);
			for (EventType type : EventType.values()) {
				Map<Long, String> batch;
				// Each batch sent is deleted, so the loop moves on; a limit of 0 loads all kept
				// events at once.
				while (!(batch = store.load(type, limit)).isEmpty()) {
					final JSONArray events = new JSONArray();
					for (String payload : batch.values()) {
						try {
							events.put(new JSONObject(payload));
						} catch (JSONException e) {
							// A payload that is not a JSON object is sent as a plain string rather
							// than dropped.
							events.put(payload);
						}
					}
					final JSONObject body = new JSONObject();
					body.put("key", appKey);
					body.put("events", events);
					final String answer = client.postJson(type.name().toLowerCase(Locale.US), body, false);
					// The batch is deleted only after postJson returns; if it throws, the batch
					// stays for the retry.
					store.delete(batch.keySet());
					RecordLog.log(52, 61, type.name(), batch.size());
					applyAnswer(config, answer);
				}
			}
			// Everything was sent, so a pending retry alarm is no longer needed.
			AlarmScheduler.cancelSchedule(context, ErrorCode.CODE_10001);
		} catch (Exception e) {
			RecordLog.logException(52, e);
			try {
				// With the default of 3600000 ms, the retry comes one hour later.
				AlarmScheduler.scheduleAfter(context, ErrorCode.CODE_10001, ((Long) config.hourlyRetryMs.getValue()).longValue());
			} catch (SchedulingException e2) {
				RecordLog.logException(52, e2);
			}
		}
	}

	/**
	 * The endpoint may answer with new settings: {"settings": {"<id>": "<value>", ...}}.
	 */
	private static void applyAnswer(RemoteConfig config, String answer) {
		try {
			// A missing "settings" gives null, which update ignores. An answer that is not JSON is
			// only logged, and its batch is already deleted.
			config.update(new JSONObject(answer).optJSONObject("settings"));
		} catch (Exception e) {
			RecordLog.logException(52, e);
		}
	}
}
