package com.dalrodex.gcm.services.impl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.dalrodex.gcm.services.IAnalytics;
import com.dalrodex.gcm.services.IAndroidServiceProvider;
import com.dalrodex.gcm.services.IAppProvider;
import com.dalrodex.gcm.services.IClientDataProvider;
import com.dalrodex.gcm.services.IGCMClientSettings;
import com.dalrodex.gcm.services.IGCMInitializer;
import com.dalrodex.gcm.services.IPushManager;
import com.dalrodex.gcm.services.IPushMsgReporisotry;
import com.dalrodex.utils.L;
import com.dalrodex.utils.gcm.GcmHelper;
import com.dalrodex.utils.gcm.data.Message;
import com.dalrodex.utils.gcm.data.MessageExecution;
import com.dalrodex.utils.gcm.handlers.AutomaticRetryExponentialBackOff;
import com.dalrodex.utils.gcm.handlers.MessageExecutor;
import com.dalrodex.utils.gcm.handlers.NotificationLogInfo;
import com.dalrodex.utils.http.APIClient;
import com.dalrodex.utils.http.RequestType;
import com.dalrodex.utils.http.ResponseHandlerAPI;
import com.dalrodex.utils.http.SimpleClientAPIListaner;
import com.dalrodex.utils.http.rest.HttpRESTFactory;
import com.dalrodex.utils.http.rest.data.request.APIRequest;
import com.dalrodex.utils.http.rest.data.request.RequestBuilder;
import com.dalrodex.utils.http.rest.data.response.Response;
import com.dalrodex.utils.http.rest.exception.ErrorFilling;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Joins the push parts: on startup it registers with the push service and sends the registration
 * to the push API, retrying a failed start with an exponential back-off; a received message is
 * shown when the history and its conditions allow it; a clicked notification runs its action.
 */
public class PushManager implements IPushManager, IGCMInitializer.IGCMDelegate {
	private static final String REGISTER_TAG = "PushManager.GCMRegister";
	private static final String OS_VALUE = "android";

	/**
	 * The first retry comes after this delay; each later one doubles the time since the failure
	 * before it, up to the maximum.
	 */
	static final long INITIAL_RETRY_DELAY_MS = 60 * 1000L;
	static final long MAX_RETRY_DELAY_MS = 24 * 60 * 60 * 1000L;

	private Context mContext;
	private IPushMsgReporisotry mRepository;
	private IClientDataProvider mClientDataProvider;
	private IGCMClientSettings mClientSettings;
	private IAppProvider mAppProvider;
	private IAndroidServiceProvider mAndroidServiceProvider;
	private IAnalytics mAnalytics;
	private IGCMInitializer mGCMInitializer;
	/** Clients whose registration is under way: their REST manager is held only weakly by the request. */
	private final Set<APIClient> mPendingClients = new HashSet<APIClient>();

	public PushManager(Context context, IPushMsgReporisotry repository, String senderId,
			IClientDataProvider clientDataProvider, IGCMClientSettings clientSettings, IAppProvider appProvider,
			IAndroidServiceProvider androidServiceProvider, IAnalytics analytics) {
		mContext = context.getApplicationContext();
		mRepository = repository;
		mClientDataProvider = clientDataProvider;
		mClientSettings = clientSettings;
		mAppProvider = appProvider;
		mAndroidServiceProvider = androidServiceProvider;
		mAnalytics = analytics;
		mGCMInitializer = new GcmHelper(mContext, senderId, appProvider);
		mGCMInitializer.setGCMDelegate(this);
	}

	/**
	 * Registers with the push service when no registration id is kept for this app version;
	 * otherwise sends the kept id to the push API again.
	 */
	@Override
	public void onStartup() {
		mRepository.setActivationTime(System.currentTimeMillis());

		String gcmId = mGCMInitializer.getGCMId();
		if (TextUtils.isEmpty(gcmId)) {
			mGCMInitializer.registerIfNeeded();
		} else {
			registerOnServer(gcmId);
		}
	}

	@Override
	public void onNewGCMRegistration(String newGCM) {
		if (L.isEnabled()) {
			L.d("PushManager: new GCM registration %s", newGCM);
		}
		registerOnServer(newGCM);
	}

	@Override
	public void onErrorRegistration(boolean firstTime) {
		if (L.isEnabled()) {
			L.d("PushManager: GCM registration failed");
		}
		scheduleRetry();
	}

	/**
	 * A message whose log info is incomplete is rejected as invalid; a message already shown is
	 * rejected as a duplicate; otherwise MessageExecutor decides whether it is shown.
	 */
	@Override
	public void onMsgReceived(Message msg) {
		String packageName = mContext.getPackageName();
		NotificationLogInfo.Builder logInfo = NotificationLogInfo.buildUpon(msg).setPackageName(packageName)
				.setEvent(NotificationLogInfo.Event.REJECTED);
		try {
			logInfo.build();
		} catch (NullPointerException e) {
			L.e("PushManager.onMsgReceived: the message is incomplete: %s", e.getMessage());
			mAnalytics.logAnalytics(String.format(NotificationLogInfo.INVALID_JSON_MSG, packageName,
					NotificationLogInfo.Event.REJECTED, NotificationLogInfo.Reason.INVALID_JSON));
			return;
		}

		msg.setReceivedDate(System.currentTimeMillis());

		IPushMsgReporisotry.IHistoryModifier history = null;
		try {
			history = mRepository.open();
			NotificationLogInfo.Reason reason;
			if (history.hasId(msg.getCampaignId())) {
				reason = NotificationLogInfo.Reason.DUPLICATE;
			} else {
				reason = new MessageExecutor(mAppProvider, mRepository).checkMesageExecution(msg);
			}

			if (reason == null) {
				mAndroidServiceProvider.sendNotification(msg);
				history.storeId(msg.getCampaignId());
				mRepository.setLastDisplayedMsgDate(System.currentTimeMillis());
				logInfo.setEvent(NotificationLogInfo.Event.DISPLAYED);
			} else {
				logInfo.setReason(reason);
			}
			mAnalytics.logAnalytics(logInfo.build().toString());
		} catch (IOException e) {
			L.e(e, "PushManager.onMsgReceived: the push history could not be used");
		} finally {
			if (history != null) {
				try {
					history.release();
				} catch (IOException e) {
					L.e(e, "PushManager.onMsgReceived: the push history could not be released");
				}
			}
		}
	}

	@Override
	public void onNotificationClicked(Message msg) {
		MessageExecution execution = msg.getExecution();
		String action = execution.getAction().toLowerCase();
		if (MessageExecution.ACTION_LAUNCH.equals(action)) {
			mAndroidServiceProvider.openApp(execution.getDestination());
		} else if (MessageExecution.ACTION_MARKET.equals(action)) {
			mAndroidServiceProvider.openMarket(msg);
		} else if (MessageExecution.ACTION_OPEN_URL.equals(action)) {
			mAndroidServiceProvider.openURL(execution.getDestination());
		}

		mAnalytics.logAnalytics(NotificationLogInfo.buildUpon(msg).setPackageName(mContext.getPackageName())
				.setEvent(NotificationLogInfo.Event.CLICKED).build().toString());
	}

	/**
	 * The device ids are read off the main thread (the advertising id blocks), then the request is
	 * sent; its answer comes back on the main thread.
	 */
	private void registerOnServer(final String gcmId) {
		new AsyncTask<Void, Void, APIRequest>() {
			@Override
			protected APIRequest doInBackground(Void... params) {
				RequestBuilder.GCMRegisterBuilder builder = RequestBuilder.getGCMRegisterBuilder()
						.setAdvertisingId(mClientDataProvider.getAdvertisingID())
						.setAndroidId(mClientDataProvider.getAndroidID())
						.setAppId(mContext.getPackageName())
						.setClientId(mClientDataProvider.getDeviceUDID())
						.setGCMId(gcmId)
						.setIsTestDevice(mClientSettings.isTestDevice())
						.setOSValue(OS_VALUE);
				String imsi = mClientDataProvider.getIMSI();
				if (imsi != null) {
					builder.setIMSI(imsi);
				}
				try {
					return builder.build();
				} catch (ErrorFilling e) {
					L.e("PushManager: the registration lacks %d device values, not sent", e.getErrors().size());
					return null;
				}
			}

			@Override
			protected void onPostExecute(APIRequest request) {
				if (request != null) {
					sendRegistration(request);
				}
			}
		}.execute();
	}

	private void sendRegistration(APIRequest request) {
		final APIClient client = new APIClient.Builder(mContext)
				.setAPISetting(mClientSettings)
				.setHandleLoop(Looper.getMainLooper())
				.setRESTSettings(new HttpRESTFactory(mContext), new ResponseHandlerAPI())
				.build();

		SimpleClientAPIListaner listener = new SimpleClientAPIListaner() {
			@Override
			protected void onAPIResult(String tag, Response response) {
				mPendingClients.remove(client);
				client.release();
				if (response.isSuccess()) {
					if (L.isEnabled()) {
						L.d("PushManager: registration sent to the push API");
					}
					mRepository.setLastRegisterGCMErrorTime(0);
				} else {
					L.e("PushManager: the push API refused the registration: %d %s",
							response.getHttpStatusCode(), response.getHttpStatusMsg());
					scheduleRetry();
				}
			}
		};
		listener.addSubscription(REGISTER_TAG);
		client.registerListener(listener);
		mPendingClients.add(client);
		client.request(RequestType.PostGCMRegister, request, REGISTER_TAG);
	}

	private void scheduleRetry() {
		long now = System.currentTimeMillis();
		long delay = nextRetryDelay(mRepository.getLastRegisterGCMErrorTime(), now);
		mRepository.setLastRegisterGCMErrorTime(now);
		AutomaticRetryExponentialBackOff.startRetryExponentialBackOff(mContext, now + delay);
		if (L.isEnabled()) {
			L.d("PushManager: next start in %d s", delay / 1000);
		}
	}

	/**
	 * A failure with no earlier one, or long after the last, waits the initial delay; a failure
	 * that follows another waits twice the time between them, within the initial and maximum
	 * delays.
	 */
	static long nextRetryDelay(long lastErrorTime, long now) {
		long sinceLastError = now - lastErrorTime;
		if (lastErrorTime <= 0 || sinceLastError < 0 || sinceLastError > 2 * MAX_RETRY_DELAY_MS) {
			return INITIAL_RETRY_DELAY_MS;
		}
		return Math.min(Math.max(2 * sinceLastError, INITIAL_RETRY_DELAY_MS), MAX_RETRY_DELAY_MS);
	}
}
