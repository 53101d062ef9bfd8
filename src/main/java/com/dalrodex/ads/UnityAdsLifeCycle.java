package com.dalrodex.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.dalrodex.api.ads.IntersitialAd;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.api.ads.VideoAd;
import com.dalrodex.api.ads.VideoKind;
import com.dalrodex.utils.L;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Exchanger;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Ads flow integration for Unity, forwards ad events to Unity through UnitySendMessage
 *
 */
public class UnityAdsLifeCycle extends AdsLifeCycle {
	/**
	 * A name for the method to be called for the interstitial display end Unity callback
	 */
	private static final String UNITY_ON_INTERSTITIAL_DISPLAY_ENDED_METHOD_NAME = "onInterstitialDisplayEnded";

	/**
	 * A name for the method to be called for the interstitial display started Unity callback
	 */
	private static final String UNITY_ON_INTERSTITIAL_SHOWN_METHOD_NAME = "onInterstitialShown";

	/**
	 * A name to use for the GameObject that we expect in the Unity project that will collect the callbacks
	 */
	private static final String UNITY_GAME_OBJECT_NAME = "DalrodexManager";

	/**
	 * A name for the method to be called for the video display ended Unity callback
	 */
	private static final String UNITY_ON_VIDEO_DISPLAY_ENDED_METHOD_NAME = "onVideoDisplayEnded";

	/**
	 * A string separator that will be used when sending multiple parameters to Unity's C# callbacks
	 */
	private static final String UNITY_PAYLOAD_SEPARATOR = ":";

	/**
	 * Forwards interstitial ad events to Unity
	 */
	private final InterstitialAdEventListener mInterstitialAdEventListener = new InterstitialAdEventListener() {

		@Override
		public void onEnded(final State state,
				final IntersititialAdKind interstitialAdKind) {
			// The payload has the form "State:Kind", for example "Skipped:Overlay", and the Unity
			// side splits it on ':'.
			UnityPlayer.UnitySendMessage(
					UNITY_GAME_OBJECT_NAME,
					UNITY_ON_INTERSTITIAL_DISPLAY_ENDED_METHOD_NAME,
					state +UNITY_PAYLOAD_SEPARATOR + interstitialAdKind);
		}

		@Override
		public void onShown(IntersititialAdKind interstitialAdKind) {
			UnityPlayer
					.UnitySendMessage(UNITY_GAME_OBJECT_NAME,
							UNITY_ON_INTERSTITIAL_SHOWN_METHOD_NAME,
							interstitialAdKind.toString());

		}
	};

	/**
	 * Forwards video ad events to Unity
	 */
	private final VideoAdEventListener mVideoAdEventListener = new VideoAdEventListener() {

		@Override
		public void onEnded(final State state, final VideoKind videoKind) {
			UnityPlayer.UnitySendMessage(
					UNITY_GAME_OBJECT_NAME,
					UNITY_ON_VIDEO_DISPLAY_ENDED_METHOD_NAME,
					state+UNITY_PAYLOAD_SEPARATOR+videoKind);
		}
	};

	public AdManager.BackPressedHandler mBackPressedHandler = new AdManager.BackPressedHandler() {

		/**
		 * A handler on the main thread, used to run the back press handling on the ui thread
		 */
		private Handler mHandler = new Handler(Looper.getMainLooper());

		@Override
		public boolean onBackPressed() {
			// Single-element array, so the UI-thread runnable can write a result the calling
			// thread then reads.
			final boolean result[] = new boolean[1];
			final Exchanger<Integer> barricade = new Exchanger<Integer>(); // Used so we don't return before the ui thread finished running the chartboost part

			mHandler.post(new Runnable(){

				@Override
				public void run() {
					// This runs on the main thread via the handler; the calling thread blocks
					// below until it finishes.
					result[0] = chartboostOnBackPressed();

					try {
						// The value passed has no meaning; the exchange only acts as a rendezvous
						// with the waiting caller.
						barricade.exchange(42, 2, TimeUnit.SECONDS); // Signals the waiting thread that the result was written
					} catch (InterruptedException e) {
						if (L.isEnabled()) {
							L.e(e, "barricade error");
						}
					} catch (TimeoutException e) {
						if (L.isEnabled()) {
							L.e(e, "barricade timed out");
						}
					}
				}

			});

			try {
				// After 2 seconds the caller gives up and returns false even if the UI thread has
				// not run yet.
				barricade.exchange(41, 2, TimeUnit.SECONDS); // Waits until the ui thread has written the result
			} catch (InterruptedException e) {
				if (L.isEnabled()) {
					L.e(e, "barricade error");
				}
			} catch (TimeoutException e) {
				if (L.isEnabled()) {
					L.e(e, "barricade timed out");
				}
			}

			// This unsynchronized read is trustworthy only after a successful exchange, which
			// orders it after the write on the UI thread.
			return result[0];
		}

	};

	/**
	 * Constructor
	 *
	 * @param activity
	 *            - the activity of the game
	 */
	public UnityAdsLifeCycle(Activity activity) {
		super(activity);
	}

	@Override
	protected void onAdsManagerReady(AdManager adManager) {
		// Register our listeners and hook the ad manager up to them
		IntersitialAd.getInstnace().setAdListener(mInterstitialAdEventListener);
		VideoAd.getInstnace().setAdListener(mVideoAdEventListener);
		adManager.setInterstitialAdEventListener(IntersitialAd.getInstnace());
		adManager.setVideoAdEventListener(VideoAd.getInstnace());
		adManager.setBackPressedHandler(mBackPressedHandler);

		// Register the ads manager to the generic external methods
		ExternalAdsMethods.setAdManager(adManager);
	}



}
