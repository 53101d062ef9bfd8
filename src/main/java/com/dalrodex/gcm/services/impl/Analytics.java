/*
 * Forwards each analytics string to the remote logger obtained from the logger factory on every
 * call.
 */
package com.dalrodex.gcm.services.impl;

import com.norrolio.logger.RemoteLogger;
import com.dalrodex.gcm.services.IAnalytics;

public class Analytics implements IAnalytics {

	@Override
	public void logAnalytics(String analyticsString) {
		RemoteLogger.getFactory().getRemoteLogger().logAnalytics(analyticsString);
	}

}
