/*
 * Stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyAdListener: told when an ad starts and
 * when its attempt to play finishes.
 */
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
