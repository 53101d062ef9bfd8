/*
 * Stand-in for the StartApp SDK's com.startapp.android.publish.StartAppAd, an interstitial, with no
 * network: loadAd has an ad at once and reports it received; showAd, with an ad ready, shows it
 * (reported displayed), and it is hidden on the next turn of the main looper, or at once by the
 * back button. Listeners are called on the main looper, as the SDK's would be.
 */
package com.startapp.android.publish;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.startapp.android.publish.model.AdPreferences;

public class StartAppAd extends Ad {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReady;
    private AdDisplayListener mShowingListener;

    public StartAppAd(Context context) {
    }

    public void loadAd(AdEventListener listener) {
        loadAd(null, listener);
    }

    public void loadAd(AdPreferences preferences, final AdEventListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mReady = true;
                listener.onReceiveAd(StartAppAd.this);
            }
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public boolean showAd(final AdDisplayListener listener) {
        if (!mReady) {
            return false;
        }
        mReady = false;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mShowingListener = listener;
                listener.adDisplayed(StartAppAd.this);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        hide();
                    }
                });
            }
        });
        return true;
    }

    public void onBackPressed() {
        hide();
    }

    public void onPause() {
    }

    public void onResume() {
    }

    private void hide() {
        AdDisplayListener listener = mShowingListener;
        if (listener == null) {
            return;
        }
        mShowingListener = null;
        listener.adHidden(this);
    }
}
