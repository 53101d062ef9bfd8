/*
 * Receives changes in the location client's connection state: connected, suspended or failed.
 */
package com.dalrodex.services.location;

public interface LocationServicesListener {

	public void onLocationConnected();
	public void onLocationDisconnected();
	public void onLocationConnectionFailed();
	
}
