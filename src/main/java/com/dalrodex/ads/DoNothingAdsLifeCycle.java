package com.dalrodex.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The ads lifecycle used when the ads system is off or the factory could not create one: it starts
 * no ad network and ignores every lifecycle call.
 */
public class DoNothingAdsLifeCycle extends AdsLifeCycle {

	/**
	 * Only the activity is kept; nothing else is set up.
	 */
	public DoNothingAdsLifeCycle(Activity activity) {
		super(activity);
	}

	/**
	 * Left empty so that no ad network is started even once an AdManager is ready.
	 */
	@Override
	protected void onAdsManagerReady(AdManager adManager) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBackPressed() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}
}
