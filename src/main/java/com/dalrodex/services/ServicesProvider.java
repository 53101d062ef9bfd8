/*
 * Holds one shared instance that lazily builds and returns an Android-backed location service and
 * storage service. Each getter uses double-checked locking, so under concurrent first calls each
 * service is still built at most once.
 */
package com.dalrodex.services;

import com.dalrodex.services.location.AndroidLocationServices;
import com.dalrodex.services.location.LocationServices;
import com.dalrodex.services.storage.AndroidStorageServices;
import com.dalrodex.services.storage.StorageServices;

public class ServicesProvider {
	public static final ServicesProvider instance = new ServicesProvider();
	
	/**
	 * Volatile is needed so that a thread taking the unlocked fast path sees a fully constructed
	 * object rather than a partly published reference. Each service has its own lock, so building
	 * one never waits on the other.
	 */
	private volatile LocationServices mLocationServices = null;
	private final Object sLocationServicesInitLock = new Object();
	
	private volatile StorageServices mStorageServices = null;
	private final Object sStorageServicesInitLock = new Object();
	
	public LocationServices getLocationServices() {
		if (mLocationServices == null) {
			synchronized (sLocationServicesInitLock) {
				if (mLocationServices == null) {
					mLocationServices = new AndroidLocationServices();
				}
			}
		}
		
		return mLocationServices;
	}
	
	public StorageServices getStorageServices() {
		if (mStorageServices == null) {
			synchronized (sStorageServicesInitLock) {
				if (mStorageServices == null) {
					mStorageServices = new AndroidStorageServices();
				}
			}
		}
		
		return mStorageServices;
	}
}
