package com.dalrodex.gcm.services;

/**
 * Device identifiers; any of them may be null when unavailable.
 */
public interface IClientDataProvider {
	/**
	 * 
	 * @return device's advertiser ID if exists, null if not
	 */
	String getAdvertisingID();

	/**
	 * 
	 * @return Device's android ID
	 */
	String getAndroidID();

	/**
	 * @return Device's UDID (UUID for android)
	 */
	String getDeviceUDID();

	/**
	 * @return Device's IMSI
	 */
	String getIMSI();
}
