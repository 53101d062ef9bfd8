package com.dalrodex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the market's install referrer (com.android.vending.INSTALL_REFERRER) and saves it
 * through ReferrerProvider, whose preferences carry this receiver's name.
 */
public class MarketReferrerReceiver extends BroadcastReceiver {

	private static final String REFERRER_EXTRA = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		new ReferrerProvider(context).setReferrer(intent.getStringExtra(REFERRER_EXTRA));
	}
}
