/*
 * Stand-in for the StartApp SDK's com.startapp.android.publish.AdEventListener: told whether an ad
 * load succeeded.
 */
package com.startapp.android.publish;

public interface AdEventListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad);
}
