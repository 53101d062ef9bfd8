/*
 * Registers with GCM when needed and reports new ids or failures to a delegate.
 */
package com.dalrodex.gcm.services;

public interface IGCMInitializer {
	void registerIfNeeded();
	
	interface IGCMDelegate {
		void onNewGCMRegistration(String newGCM);
		void onErrorRegistration(boolean firstTime);
	}
	
	String getGCMId();
	void setGCMDelegate(IGCMDelegate delegate);
}
