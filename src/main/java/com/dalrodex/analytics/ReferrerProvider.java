/*
 * Keeps the market referrer string in private shared preferences and caches it in memory after the
 * first read or write.
 */
package com.dalrodex.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrodex.utils.L;

public class ReferrerProvider {
		
	private static final String PREF_NAME = "Dalrodex.MarketReferrerReceiver";
	private static final String MARKET_REFERRER_PREF_KEY = "market.referrer";
	
	private String mReferrer;
	private final Context mContext;
	
	public ReferrerProvider(Context context) {
		mContext = context;
	}

	public String getReferrer() {
		// Preferences are read only while the cache is null, so an absent stored value is re-read
		// on every call and null is returned.
		if(mReferrer == null) {
			SharedPreferences sharedPreferences = 
					mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
			
			mReferrer = sharedPreferences.getString(MARKET_REFERRER_PREF_KEY, null);
		}
		
		return mReferrer;
	}

	void setReferrer(String referrer) {
		mReferrer = referrer;
		
		if(L.isEnabled()){
			L.d("Saving google anayltics referrer: %s" , referrer);
		}
		
		// commit() writes synchronously on the calling thread, so the value is persisted before
		// this method returns.
		mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
			.edit()
			.putString(MARKET_REFERRER_PREF_KEY, referrer)
			.commit();
	}

}
