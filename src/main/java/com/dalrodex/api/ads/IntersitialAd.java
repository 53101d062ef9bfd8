package com.dalrodex.api.ads;

import com.dalrodex.ads.ExternalAdsMethods;
import com.dalrodex.ads.InterstitialAdEventListener;

/**
 * Manages interstitial ads.
 */
public class IntersitialAd implements InterstitialAdEventListener {

	private static final String TAG = IntersitialAd.class.getSimpleName();

	/**
	 * Callbacks from the ads module reach this singleton and are passed on to the one app
	 * listener.
	 */
	private static IntersitialAd sInstance = new IntersitialAd();
	/**
	 * Static, so a single listener serves the whole process; setting a new one replaces the old.
	 */
	private static InterstitialAdEventListener mListener;

	private IntersitialAd() {
		// private constructor for singleton
	}

	public static IntersitialAd getInstnace() {
		return sInstance;
	}

	/**
	 * Displays an interstitial ad of the given kind.
	 * 
	 * @param adKind The kind of interstitial ad to display.
	 * @param targetEntryPoint The location in the application that the method is called from.
	 */
	public void displayInterstitialAd(IntersititialAdKind adKind, String targetEntryPoint) {
		// The kind is sent as its ordinal: Overlay 0, NonOverlay 1, Both 2.
		ExternalAdsMethods.displayInterstitialAd(adKind.ordinal(), targetEntryPoint);
	}

	@Override
	public void onEnded(State state, IntersititialAdKind kind) {
		// Events with no listener set are dropped.
		if (mListener != null) {
			mListener.onEnded(state, kind);
		}
	}
	
	@Override
	public void onShown(IntersititialAdKind kind) {
		if (mListener != null) {
			mListener.onShown(kind);
		}
	}

	/**
	 * Set a listener that will receive callbacks on interstitial ad events
	 * @param listener (can be null to remove listener)
	 */
	public void setAdListener(InterstitialAdEventListener listener) {
		mListener = listener;
	}


}
