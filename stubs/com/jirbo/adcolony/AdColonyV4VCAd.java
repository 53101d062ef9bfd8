/*
 * Stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyV4VCAd: a rewarded video ad from a
 * zone (see AdColonyAd).
 */
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
    public AdColonyV4VCAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }
}
