/*
 * Default lifecycle that forwards each activity callback to the ads lifecycle, built in the
 * constructor, plus the reporting, analytics and opt-in services. Native launch reporting gets
 * create, resume and pause events. onCreate fetches the opt-in manager and onResume uses it, so
 * onCreate must run first.
 */
package com.dalrodex.publishingkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrito.sdk.SdkAgent;
import com.norrolio.logger.RemoteLogger;
import com.dalrodex.ads.AdsLifeCycle;
import com.dalrodex.ads.AdsLifeCycleFactoryAbstract;
import com.dalrodex.api.exchange.ExchangeManager;
import com.dalrodex.facebook.FacebookWrapper;
import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.dalrodex.lifecycle.ActivityLifeCycle;
import com.dalrodex.optin.lifecycle.OptinManager;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.MoDi;

import java.util.concurrent.ScheduledExecutorService;

import norrolio.common.DalrodexSdk;

public class DalrodexActivityLifeCycle implements ActivityLifeCycle {
	private AdsLifeCycle mAdsLifeCycle;
    private DalrodexSdk.LifecycleListener mCPLifecycleListener;

	private Activity mActivity;
	private OptinManager mOptInManager;

	DalrodexActivityLifeCycle(Activity activity) {
		mActivity = activity;
		// Built at construction so that every callback, including any that arrives before
		// onCreate, can forward to it.
		mAdsLifeCycle = AdsLifeCycleFactoryAbstract.getLifeCycle(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) throws Exception {
        String referrer = RemoteLogger.getReferrer();
        // For example, a referrer of "abc" on a device with an SD card becomes "SD=1/abc" before
        // it reaches the native reporter.
        referrer = AndroidUtils.usFormat("SD=%s/%s", AndroidUtils.hasSdCard() ? "1" : "0", referrer);
        launchReporter_onCreate(referrer);
        mAdsLifeCycle.onCreate(savedInstanceState);
        SdkAgent.appStarted(mActivity);

        // Resolved through the injector that startup configured with AppMapper.
        mOptInManager = MoDi.getInjector(mActivity).getInstance(OptinManager.class);

        ExchangeManager.getInstance().init(mActivity.getApplication(), mActivity.getApplicationContext(),
                MoDi.getInjector(mActivity).getInstance(ScheduledExecutorService.class));
	}

	@Override
	public void onDestroy() {
		mAdsLifeCycle.onDestroy();
        SdkAgent.appClosed(mActivity);
	}

	@Override
	public void onResume() {
		launchReporter_onResume();
		mAdsLifeCycle.onResume();
		FacebookWrapper.activateApp(mActivity);

		// Runs on every resume. If onCreate has not run, mOptInManager is null here.
		mOptInManager.showOptDialog(mActivity);
	}

	@Override
	public void onPause() {
		launchReporter_onPause();
		mAdsLifeCycle.onPause();
		FacebookWrapper.deactivateApp(mActivity);
	}

	@Override
	public void onStart() {
		mAdsLifeCycle.onStart();
        RemoteLogger.startActivity(mActivity);
	}

	@Override
	public void onStop() {
		mAdsLifeCycle.onStop();
        RemoteLogger.stopActivity(mActivity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		mAdsLifeCycle.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The IAP logging aspect sees the result before the ads lifecycle does.
        AndroidRemoteLoggerAspect.aspectOf().adviceOnActivityResult(requestCode, resultCode, data);
		mAdsLifeCycle.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onNewIntent(Intent intent) {
		mAdsLifeCycle.onNewIntent(intent);
	}

	@Override
	public void onBackPressed() {
		mAdsLifeCycle.onBackPressed();
	}

	protected Activity getActivity() {
		return mActivity;
	}

	private native void launchReporter_onCreate(String properties);

	private native void launchReporter_onResume();

	private native void launchReporter_onPause();
}
