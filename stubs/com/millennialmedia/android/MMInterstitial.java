/*
 * Stand-in for the Millennial Media SDK's com.millennialmedia.android.MMInterstitial, with no
 * network: fetch caches an ad (or, with one already cached, fails with the "already cached" code
 * the kit's adapter knows, 17); display shows the cached ad as an overlay, launched and then closed
 * on the next turn of the main looper, or throws when none is cached. The listener is called on the
 * main looper, as the SDK's would be.
 */
package com.millennialmedia.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MMInterstitial implements MMAd {
    private static final int ERROR_ALREADY_CACHED = 17;
    /**
     * A code the kit's adapter counts as "no ad".
     */
    private static final int ERROR_NO_AD = 20;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private String mApid;
    private volatile RequestListener mListener;
    private volatile boolean mCached;

    public MMInterstitial(Context context) {
    }

    public void setApid(String apid) {
        mApid = apid;
    }

    public void setListener(RequestListener listener) {
        mListener = listener;
    }

    public void fetch() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestListener listener = mListener;
                if (mCached) {
                    if (listener != null) {
                        listener.requestFailed(MMInterstitial.this, new MMException(ERROR_ALREADY_CACHED));
                    }
                    return;
                }
                if (listener != null) {
                    listener.MMAdRequestIsCaching(MMInterstitial.this);
                }
                mCached = true;
                if (listener != null) {
                    listener.requestCompleted(MMInterstitial.this);
                }
            }
        });
    }

    public boolean display(boolean allowUi) throws MMException {
        if (!mCached) {
            throw new MMException(ERROR_NO_AD);
        }
        mCached = false;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                RequestListener listener = mListener;
                if (listener != null) {
                    listener.MMAdOverlayLaunched(MMInterstitial.this);
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        RequestListener listener = mListener;
                        if (listener != null) {
                            listener.MMAdOverlayClosed(MMInterstitial.this);
                        }
                    }
                });
            }
        });
        return true;
    }
}
