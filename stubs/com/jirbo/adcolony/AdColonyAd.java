/*
 * Stand-in for the AdColony SDK's com.jirbo.adcolony.AdColonyAd: a video ad from one zone, with no
 * network. show plays the zone's ready ad through to its end (it reports started, then the attempt
 * finished and shown, to its listener on the main looper); with no ad ready, the attempt finishes
 * at once, not shown.
 */
package com.jirbo.adcolony;

public abstract class AdColonyAd {
    private final String mZoneId;
    AdColonyAdListener mListener;
    private volatile boolean mShown;

    AdColonyAd(String zoneId) {
        mZoneId = zoneId;
    }

    public boolean isReady() {
        return AdColony.isZoneReady(mZoneId);
    }

    public void show() {
        final AdColonyAdListener listener = mListener;
        if (!AdColony.takeZoneAd(mZoneId)) {
            AdColony.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdColonyAdAttemptFinished(AdColonyAd.this);
                    }
                }
            });
            return;
        }
        AdColony.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdColonyAdStarted(AdColonyAd.this);
                }
                AdColony.post(new Runnable() {
                    @Override
                    public void run() {
                        mShown = true;
                        if (listener != null) {
                            listener.onAdColonyAdAttemptFinished(AdColonyAd.this);
                        }
                        AdColony.loadZone(mZoneId);
                    }
                });
            }
        });
    }

    /**
     * @return whether the ad played through.
     */
    public boolean shown() {
        return mShown;
    }

    /**
     * @return whether the viewer skipped the ad; the stand-in's ads always play through.
     */
    public boolean skipped() {
        return false;
    }

    /**
     * @return whether the viewer cancelled the ad; the stand-in's ads always play through.
     */
    public boolean canceled() {
        return false;
    }
}
