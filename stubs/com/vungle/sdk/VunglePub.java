/*
 * Stand-in for the Vungle SDK's com.vungle.sdk.VunglePub, with no network: once init has run a
 * video ad is available; displaying it plays it through (start, then the full view and the end,
 * reported to the event listener on the main looper as the SDK's would), and the next ad is loaded
 * by the time it ends.
 */
package com.vungle.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class VunglePub {
    /**
     * Length of the stand-in's video ads, in seconds.
     */
    private static final double AD_LENGTH_SECONDS = 15.0;

    private static volatile boolean sVideoAvailable;
    private static volatile EventListener sEventListener;

    public static void init(Context context, String appId) {
        sVideoAvailable = true;
    }

    public static void onPause() {
    }

    public static void onResume() {
    }

    public static void setBackButtonEnabled(boolean enabled) {
    }

    public static void setIncentivizedBackButtonEnabled(boolean enabled) {
    }

    public static boolean isVideoAvailable(boolean debug) {
        return sVideoAvailable;
    }

    public static void setEventListener(EventListener listener) {
        sEventListener = listener;
    }

    public static boolean displayAdvert() {
        return play();
    }

    public static boolean displayIncentivizedAdvert(boolean showCloseButton) {
        return play();
    }

    private static synchronized boolean play() {
        if (!sVideoAvailable) {
            return false;
        }
        sVideoAvailable = false;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener listener = sEventListener;
                if (listener != null) {
                    listener.onVungleAdStart();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sVideoAvailable = true;
                        EventListener listener = sEventListener;
                        if (listener != null) {
                            listener.onVungleView(AD_LENGTH_SECONDS, AD_LENGTH_SECONDS);
                            listener.onVungleAdEnd();
                        }
                    }
                });
            }
        });
        return true;
    }

    public interface EventListener {
        void onVungleAdStart();

        void onVungleView(double watchedSeconds, double lengthSeconds);

        void onVungleAdEnd();
    }
}
