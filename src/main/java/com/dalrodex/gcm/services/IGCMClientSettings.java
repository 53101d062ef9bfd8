package com.dalrodex.gcm.services;

import com.dalrodex.utils.http.IClient;

/**
 * Client settings that also say whether test pushes are allowed.
 */
public interface IGCMClientSettings extends IClient.IClientSetting {
	/**
	 * 
	 * @return Return whether or not this device is allowed to send test push msgs.
	 */
	boolean isTestDevice();
}
