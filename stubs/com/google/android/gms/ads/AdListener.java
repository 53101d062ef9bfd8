/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener: the ad events the kit's
 * AdMob adapters and the Unity AdMob plugin override. The stand-in ads call them on the main looper.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
