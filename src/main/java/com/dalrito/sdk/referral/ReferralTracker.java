package com.dalrito.sdk.referral;

import com.dalrito.sdk.storage.RecordLog;

/**
 * Records in the SDK's log that a referral was tracked.
 */
public class ReferralTracker {

	public static void track(String referrer) {
		// The referrer is only written to the record log; nothing is sent from here.
		RecordLog.log(316, 312, referrer);
	}
}
