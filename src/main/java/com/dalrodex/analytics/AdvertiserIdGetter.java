/*
 * Reads the device advertising ID through Google Play services and falls back to "N/A" when the
 * lookup throws one of the caught exceptions.
 */
package com.dalrodex.analytics;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dalrodex.utils.L;

import java.io.IOException;

/**
 * Retrieve the device Advertiser Id
 */
public  class AdvertiserIdGetter {
	
	/**
	 * The Play services call blocks, and it throws IllegalStateException when run on the main
	 * thread, which lands in the fallback path.
	 */
	public static String getAdvertiserId(Context context) {
		String id = "N/A";
		
		// Each caught failure is logged and leaves id at "N/A".
		try {
			id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
		} catch (IOException e) {
			L.e(e, "getAdvertiserId error");
		} catch (GooglePlayServicesNotAvailableException e) {
			L.e(e, "getAdvertiserId error");
		} catch (IllegalStateException e){
			L.e(e, "getAdvertiserId error");
		} catch (GooglePlayServicesRepairableException e){
			L.e(e, "getAdvertiserId error");
		}
		
		if(L.isEnabled()){
			L.d("Got advertiserId = %s",id);
		}
		
		return id;
	}

}
