package com.dalrodex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrolio.logger.RemoteLogger;

/**
 * Receives the market's install referrer (com.android.vending.INSTALL_REFERRER) and saves it
 * through ReferrerProvider, whose preferences carry this receiver's name, and hands it to the
 * remote logger for Google Analytics.
 */
public class MarketReferrerReceiver extends BroadcastReceiver {

	private static final String REFERRER_EXTRA = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The extra may be absent, and then null is passed both to the provider and to the remote
		// logger.
		String referrer = intent.getStringExtra(REFERRER_EXTRA);
		// The referrer is saved before the remote logger hears of it.
		new ReferrerProvider(context).setReferrer(referrer);
		RemoteLogger.getFactory().getRemoteLogger().onReferrerUpdated(referrer);
	}
}
