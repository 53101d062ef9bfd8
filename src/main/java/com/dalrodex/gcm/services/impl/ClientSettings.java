/*
 * Supplies the HTTP client settings from the shared config. The API URL and key are read once at
 * construction, and the test-device flag is fixed at false.
 */
package com.dalrodex.gcm.services.impl;

import android.content.Context;

import com.dalrodex.gcm.services.IGCMClientSettings;
import com.dalrodex.playscapeapp.DalrodexConfig;

public final class ClientSettings implements IGCMClientSettings {

	// Gets their values when this object is created.
	private boolean mIsTestDevice;
	private String mAPIUrl;
	private String mAPIKey;

	/**
	 * Values are captured here, so later config changes are not seen by this object.
	 */
	public ClientSettings(Context context) {
		mIsTestDevice = false;
        mAPIUrl = DalrodexConfig.getInstance().getGCMAPIurl();
        mAPIKey = DalrodexConfig.getInstance().getGameApiKey();
	}

	@Override
	public final String getApiKey() {
		return mAPIKey;
	}

	@Override
	public final String getWebServerUrl() {
		return mAPIUrl;
	}

	@Override
	public boolean isTestDevice() {
		return mIsTestDevice;
	}
}
