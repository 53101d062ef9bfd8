package com.dalrodex.ads.adapters.base;

import android.app.Activity;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.ViewGroup;

import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.utils.L;

import java.lang.ref.WeakReference;

/**
 *  Base class for adapters to Banner ad networks of the Ads management module.
 */
public abstract class BannersProvider {


	public enum AdType { Unknown, House, Paid };

	public interface Listener {
		/**
		 *  The banner ad got clicked on
		 */
		void onAdClicked(BannersProvider bannersProvider);
		/**
		 * Ad refresh attempt has failed
		 */
		void onAdReceiveFailed(BannersProvider bannersProvider);
		/**
		 * Ad refresh attempt has succeeded
		 */
		void onAdReceived(BannersProvider bannersProvider, AdType type);
		/**
		 * The ad banner has been shown
		 */
		void onAdShown(BannersProvider provider);
	}

	/**
	 * Read once per provider at construction; these are seconds, converted to milliseconds by
	 * scheduleRefresh.
	 */
	protected final int RETRY_WAIT_SECS = DalrodexConfig.getInstance().getAdsRetryWaitSecs();
	protected final int REFRESH_INTERVAL_SECS = DalrodexConfig.getInstance().getAdsRefreshIntervalSecs();

	/**
	 * Timer for the next scheduled ad request
	 */
    protected CountDownTimer refreshTimer = null;

	/**
	 * Weak references so the provider does not keep the activity or container alive; both may turn
	 * null at any time.
	 */
	protected final WeakReference<Activity> activityRef;
	protected final WeakReference<ViewGroup> viewContainerRef;
	private String mProviderName;

	/**
	 * Must be called from the main looper thread.
	 */
	public BannersProvider(Activity activity, ViewGroup viewContainer, String providerName) {
		activityRef = new WeakReference<Activity>(activity);
		viewContainerRef = new WeakReference<ViewGroup>(viewContainer);
		mProviderName = providerName;
		// The check runs after the fields are set, but a constructor call off the main thread
		// still fails with an exception.
		if (Looper.getMainLooper().getThread().getId() != Thread.currentThread().getId()) {
			throw new RuntimeException("AdsProvider must be initialized from main looper!");
		}
	}

	/**
	 *  Cancel any outstanding ad request.
	 */
	protected abstract void abortAdRequest();
	/**
	 * Timer state is only touched on the main thread, so the cancel is posted there when called
	 * elsewhere.
	 */
	protected final void abortScheduledRefresh() {
		inMainLooper(new Runnable() {
			@Override
			public void run() {
				if (refreshTimer != null) {
					refreshTimer.cancel();
					refreshTimer = null;
				}
			}
		});
	}
	
	public abstract void destroy();

	/**
	 * The listener is read and written under the provider's lock, so it can be set from any
	 * thread.
	 */
	public final BannersProvider.Listener getListener() {
		synchronized (this) {
			return mListener;
		}
	}

	/**
     * @return The name of this provider
     */
	public String getProviderName() {
		return mProviderName;
	}
	
	/** 
	 * @return The SDK specific adUnitID of this BannersProvider
	 */
	protected abstract String getUnitId();

	public abstract void hide();

	/**
	 * Runs the task at once on the main thread; otherwise posts it through the activity, and
	 * silently drops it if the activity is gone.
	 */
	protected final void inMainLooper(Runnable runnable) {
		if (Looper.getMainLooper().getThread().getId() == Thread.currentThread().getId()) {
			runnable.run();
		} else if (activityRef.get() != null) {
			activityRef.get().runOnUiThread(runnable);
		}
	}

	/**
	 *  Schedule an ad request, unless one is already scheduled.
	 * @param seconds Seconds until the next ad request.
	 */
	protected final void scheduleRefresh(final int seconds) {
		// For example 30 seconds gives 30000 ms; the interval equals the total, so onTick does not
		// drive anything.
		final int time = seconds * 1000;
		inMainLooper(new Runnable() {
			@Override
			public void run() {
				// A refresh already pending wins; a new call with another delay is ignored until
				// that timer fires or is aborted.
				if (refreshTimer == null) {

					if(L.isEnabled()) {
						L.d("%s - Scheduling an ad retrival attempt in %d seconds", "Ads_Management", seconds);
					}

					refreshTimer = new CountDownTimer(time, time) {
						@Override
						public void onFinish() {
							// Cleared before the request so that sendAdRequest can schedule the
							// next refresh.
							refreshTimer = null;
							sendAdRequest();
						}
						@Override
						public void onTick(long millisUntilFinished) {
							// not used at the moment
						}
					}.start();
				}
			}
		});
	}
	
	/**
	 * Initiate an ad banner retrieval.
	 */
	protected abstract void sendAdRequest();

	public void setListener(Listener listener) {
		synchronized (this) {
			mListener = listener;
		}
	}

	public abstract void show();

	private Listener mListener = null;

}
