/*
 * Loads a full-screen AdMob interstitial for the current Unity activity and shows it as soon as it
 * arrives. The constructor starts the first reloadAd. Each reloadAd, run on the UI thread,
 * replaces the interstitial field with a new InterstitialAd, requests an ad and sets a listener
 * whose onAdLoaded calls show. A failed load is only logged.
 */
package com.mirenix.android.google.admob;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.unity3d.player.UnityPlayer;

public class AdMobInterstitial{
	public enum AdAnchor{
		LowerLeft,
		LowerCenter,
		LowerRight,
		
		UpperLeft,
		UpperCenter,
		UpperRight,
		
		MiddleLeft,
		MiddleCenter,
		MiddleRight
	}
	
	protected Activity activity;
	protected String pubID;
	
	private InterstitialAd interstitial;
	
	protected AdMobBanner.AdAnchor anchor = AdMobBanner.AdAnchor.LowerLeft;
	
	public AdMobInterstitial(String pubID){		
		System.out.println("Instancing new ad.");
		activity = UnityPlayer.currentActivity;
		this.pubID = pubID;
		System.out.println("AdMob interstitial was created successfully.");
		// Loading starts at construction, so creating the object leads to an ad being shown once
		// one loads.
		reloadAd();
	}

	public final void reloadAd() {
		if(activity == null ) return;
		System.out.println("Reloading ad...");
		 activity.runOnUiThread(new Runnable() {
       	 	@Override
			public void run() {					
                      
    				interstitial = new InterstitialAd(activity);
    				interstitial.setAdUnitId(pubID);

    				// Create ad request.
    				AdRequest.Builder adRequestB = new AdRequest.Builder();
                    adRequestB.addTestDevice("YOUR_TEST_DEVICE_ID");
            		AdRequest adRequest = adRequestB.build();

    				// Begin loading your interstitial.
    				interstitial.loadAd(adRequest);
    				
                    interstitial.setAdListener(new AdListener() {
                    	  @Override
                    	  public void onAdFailedToLoad(int errorCode) {
                    		  System.out.println("ERROR RECIEVING INTESTITIAL AD: "+errorCode);
                    	  }
                    	  

                    	  public void onAdLoaded() {
                    		  // Shown at once on load; the class has no separate show method.
                    		  interstitial.show();
                    	  }
                    });
       		}
       	});    	
	}

}
