/*
 * Singleton that stores one boolean, whether ads are disabled, in a private SharedPreferences file
 * reached through the application context. If no context is available, reading returns false and
 * writing does nothing except log.
 */
package com.dalrodex.ads;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.AppContextHolder;
import com.dalrodex.utils.FilePref;
import com.dalrodex.utils.ISharedPreferencesHelper;
import com.dalrodex.utils.L;

public class AdsPreferencesStorage implements ISharedPreferencesHelper {
	private static final String TAG = AdsPreferencesStorage.class.getSimpleName();
	private static final String ADS_PREFERENCES = "ads_preferences";
	private static final String ADS_DISABLED = "ads_disabled";

	private static final AdsPreferencesStorage sInstance = new AdsPreferencesStorage();

	private AdsPreferencesStorage() {
	}

	public static AdsPreferencesStorage getInstance() {
		return sInstance;
	}

	@Override
	public void apply(SharedPreferences.Editor editor) {
		// commit writes synchronously, so the flag is on disk before setAdsDisabled returns.
		editor.commit();
	}

	@Override
	public void apply(FilePref.Editor editor) {
		editor.commit();
	}

	public boolean isAdsDisabled() {
		boolean result = false;
		Context context = AppContextHolder.getApplicationContext();
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(ADS_PREFERENCES,
					Context.MODE_PRIVATE);
			// A key that was never written reads as false, which means ads are enabled.
			result = preferences.getBoolean(ADS_DISABLED, false);
			L.d("%s - return enable ads state: %s.", TAG, result + "");
		} else {
			L.d("%s - can't get %s. return default: %s. Context is null.", TAG,
                    ADS_DISABLED, result + "");
		}

		return result;
	}

	/**
	 * The argument is stored as the disabled flag, so passing true makes isAdsDisabled return
	 * true.
	 */
	public void setAdsDisabled(boolean enable) {
		Context context = AppContextHolder.getApplicationContext();
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences(ADS_PREFERENCES,
                    Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(ADS_DISABLED, enable);
            apply(editor);

			L.d("%s - set enable ads state to %s.", TAG, enable + "");
		} else {
			L.d("%s - can't set enable ads state to %s. Context is null.", TAG, enable + "");
		}
	}
}
