/*
 * Keeps the user's opt-in choice in private shared preferences and reports it to a remote service
 * as a boolean tag. Each send first records a pending status, then builds the tag task on a
 * background thread and runs it on the injected executor. The task calls back
 * onSubscritionCompleted. Success clears the pending status, while an error or null response logs
 * to analytics and re-records the stored choice, which sendScheduledOptStatusIfNeed resends later.
 * Whether the dialog was answered is cached in a field at construction and updated by
 * updateUserState.
 */
package com.dalrodex.optin.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dalrodex.analytics.AdvertiserIdGetter;
import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.services.opt.TagResponse;
import com.dalrodex.services.opt.TagTask;
import com.dalrodex.utils.Inject;

import java.util.concurrent.Executor;

import norrolio.common.services.analytics.IAnalytics;

public class SubscriptionServiceImpl implements SubscriptionService, TagTask.TagTaskDelegate {
	private final String SUBSCRIBE_TAG_NAME = "Dalrodex_Subscriber";
	private final String OPT_IN_USER_STATUS_KEY_NAME = "OptIn.UserStatus";
	private final String OPT_IN_USER_HAS_DISMISS_DIALOG = "OptIn.UserHasDismissDialog";
	private final String OPT_IN_SEND_SCHEDULED_OPT_STATUS = "OptIn.SendScheduledStatus";
	
	/**
	 * Pending-send markers kept in preferences: -1 means nothing to resend, 0 a pending opt-out, 1
	 * a pending opt-in.
	 */
	private final int SCHEDULED_STATUS_NONE = -1;
	private final int SCHEDULED_STATUS_OPTOUT = 0;
	private final int SCHEDULED_STATUS_OPTIN = 1;

	private SharedPreferences mPreferences;
	private boolean mUserHasDismissDialog;
	/**
	 * Replaced on every updateUserState call, so only the latest caller's callback hears of
	 * success.
	 */
	private SubscriptionCallback mRegistrationCallback;
	private IAnalytics mAnalytics;
	private Executor mExecutor;
	private Context mContext;
	private boolean mIsPublishedByDalrodex;
	

	private class TagTaskBuilder extends AsyncTask<Void, Void, TagTask.Builder> {
		private boolean mSubscribed;
		
		public TagTaskBuilder(boolean subscribed) {
			mSubscribed = subscribed;
		}

		
		@Override
		protected TagTask.Builder doInBackground(Void... params) {
			TagTask.Builder tagTaskBuilder = new TagTask.Builder(mContext);
			tagTaskBuilder.setName(SUBSCRIBE_TAG_NAME);
			tagTaskBuilder.setType(TagTask.Type.BOOL);
			tagTaskBuilder.setValue(mSubscribed);
			tagTaskBuilder.setUserId(AdvertiserIdGetter.getAdvertiserId(mContext));
			tagTaskBuilder.setTaskDelegate(SubscriptionServiceImpl.this);
			return tagTaskBuilder;
		}

		
		@Override
		protected void onPostExecute(TagTask.Builder builder) {
			TagTask tagTask = builder.build();
			mExecutor.execute(tagTask);
		}
	}

	
	@Inject
	public SubscriptionServiceImpl(Context context, IAnalytics analytics, Executor executor) {
		super();
		mContext = context; 
		mExecutor = executor;
		mAnalytics = analytics;
		// The preference file name is the package name plus .OptSettings, e.g.
		// com.example.app.OptSettings.
		mPreferences = context.getSharedPreferences(context.getPackageName().concat(".OptSettings"), Context.MODE_PRIVATE);
		mUserHasDismissDialog = isUserDismissOptInDialog();
		mIsPublishedByDalrodex = DalrodexConfig.getInstance().isPublishedByDalrodex();
	}
	
	
	private int getScheduleSendingOptStatus() {
		return mPreferences.getInt(OPT_IN_SEND_SCHEDULED_OPT_STATUS, SCHEDULED_STATUS_NONE);
	}


	private boolean isUserDismissOptInDialog() {
		return mPreferences.getBoolean(OPT_IN_USER_HAS_DISMISS_DIALOG, false);
	}

	
	private void remoteSubscribe(boolean subscribe) {
		// Marking the send as pending before starting it means a send that fails, or never reports
		// back, is resent by sendScheduledOptStatusIfNeed.
		setScheduleSendingOptInStatus(subscribe ? SCHEDULED_STATUS_OPTIN : SCHEDULED_STATUS_OPTOUT);
		TagTaskBuilder tagTaskBuilder = new TagTaskBuilder(subscribe);
		tagTaskBuilder.execute();
	}
	
	
	private void sendAnalyticsReport(String message, boolean isSuccess) {
		mAnalytics.logAnalytics(String.format("/OptIn/Result=%s/ErrorMessage=%s", isSuccess, message));
	}
	
	
	private void setScheduleSendingOptInStatus(int status) {
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt(OPT_IN_SEND_SCHEDULED_OPT_STATUS, status);
		editor.commit();
	}
	
	
	@Override
	public boolean getOptInStatus() {
		return mPreferences.getBoolean(OPT_IN_USER_STATUS_KEY_NAME, false);
	}
	
	
	@Override
	public void onSubscritionCompleted(TagTask tagTask, TagResponse result) {
		// A null response is handled like an error status: it is logged and the stored choice is
		// rescheduled.
		if (result != null) {
			if (result.getStatus() == true) {
				// Only success clears the pending marker, and only success reaches the callback.
				setScheduleSendingOptInStatus(SCHEDULED_STATUS_NONE);
				if (mRegistrationCallback != null) {
					mRegistrationCallback.onRegistrationCompleted(true, "");
				}
				
			} else {
				String errorMsg = result.getErrorMessage();
				String logMsg = String.format("Error occured while perform request. Error: %s", errorMsg);
				sendAnalyticsReport(logMsg, false);
				// Reschedules with the user's latest stored choice, so a retry sends the current
				// choice.
				boolean value = getOptInStatus();
				setScheduleSendingOptInStatus(value ? SCHEDULED_STATUS_OPTIN : SCHEDULED_STATUS_OPTOUT);
			}

		} else {
			String logMsg = "Error occured while sending 'Dalrodex_Subscriber' request"; 
			sendAnalyticsReport(logMsg, false);
			boolean value = getOptInStatus();
			setScheduleSendingOptInStatus(value ? SCHEDULED_STATUS_OPTIN : SCHEDULED_STATUS_OPTOUT);
		}
	}

	
	@Override
	public void sendScheduledOptStatusIfNeed() {
		// E.g. a stored 1 resends an opt-in and 0 an opt-out, while -1 or a missing key sends
		// nothing.
		final int scheduleSendingOptStatus = getScheduleSendingOptStatus();
		
		if (scheduleSendingOptStatus != SCHEDULED_STATUS_NONE) {
			boolean subscribe = (scheduleSendingOptStatus == SCHEDULED_STATUS_OPTIN) ? true : false;
			remoteSubscribe(subscribe);
		}
	}

	
	@Override
	public boolean shouldDisplayDialog() {
		// Never shown once the user answered, or when the app is published by Dalrodex.
		return !mUserHasDismissDialog && !mIsPublishedByDalrodex;
	}
	

	@Override
	public void updateUserState(boolean optIn, SubscriptionCallback regCallback) {
		mRegistrationCallback = regCallback;
		mUserHasDismissDialog = true;
		// commit writes synchronously, so the failure path's getOptInStatus sees this choice.
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putBoolean(OPT_IN_USER_HAS_DISMISS_DIALOG, true);
		editor.putBoolean(OPT_IN_USER_STATUS_KEY_NAME, optIn);
		editor.commit();
		remoteSubscribe(optIn);
	}
}
