/*
 * Contract for sending one analytics string to a logging backend.
 */
package com.dalrodex.gcm.services;

public interface IAnalytics {

	public void logAnalytics(String analyticsString);
}
