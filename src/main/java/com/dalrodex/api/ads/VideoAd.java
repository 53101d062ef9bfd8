package com.dalrodex.api.ads;

import com.dalrodex.ads.ExternalAdsMethods;
import com.dalrodex.ads.VideoAdEventListener;

/**
 * A manager for luring video ads
 */
public class VideoAd implements VideoAdEventListener {
	
	private static final String TAG = VideoAd.class.getSimpleName();
	
	private static VideoAd sInstance = new VideoAd();
	private static VideoAdEventListener mListener;
	
	private VideoAd() {
		// private constructor for singleton 
	}
	
	public static VideoAd getInstnace() {
		return sInstance;
	}
	
	/**
	 * Displays a video ad of the given kind.
	 */
	public static void displayVideoAd(VideoKind kind, String targetEntryPoint) {
		// Static, unlike the other display methods; the kind is passed as its ordinal.
		ExternalAdsMethods.displayVideoAd(kind.ordinal(), targetEntryPoint);
	}

	@Override
	public void onEnded(State state, VideoKind videoType) {
		// Events arriving while no listener is set are dropped.
		if (mListener != null) {
			mListener.onEnded(state, videoType);
		}
	}
	
	/**
	 * Set a listener that will receive callbacks for video ad events.
	 * @param listener (can be null to remove listener)
	 */
	public void setAdListener(VideoAdEventListener listener) {
		mListener = listener;
	}
	
}
