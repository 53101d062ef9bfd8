package com.dalrodex.ads;

import com.dalrodex.api.ads.VideoKind;

/**
 * An interface for registering to events that the {@link com.dalrodex.api.ads.VideoAd} will report.
 *
 */
public interface VideoAdEventListener {
	/**
	 * Reports that a video ad has ended, whether due to completion, skip, failure, or blocking
	 * 
	 * @param state
	 *            - How the video ended
	 * @param videoKind
	 *            - The kind of video that has ended
	 */
	public void onEnded(final State state, final VideoKind videoKind);
	
	enum State {
		/**
		 * Unlike the interstitial State, this includes Completed, which is the rewarded outcome.
		 */
		Completed, Skipped, Failed, Blocked
	}
}
