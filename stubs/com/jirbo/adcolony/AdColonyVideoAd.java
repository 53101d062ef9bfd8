/*
 * Stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyVideoAd: a plain video ad from a zone
 * (see AdColonyAd).
 */
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd {
    public AdColonyVideoAd(String zoneId) {
        super(zoneId);
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        mListener = listener;
        return this;
    }
}
