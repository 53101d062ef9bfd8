/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdView, a banner view, with no
 * network: loadAd fills it with a plain placeholder of its ad size and reports onAdLoaded to the
 * listener set at that time, on the main looper as the SDK would.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;
    private boolean mDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public AdSize getAdSize() {
        return mAdSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /**
     * Requests nothing: the posted task shows a placeholder and reports onAdLoaded, never a
     * failure; unlike the SDK, nothing throws if ad size or unit id is unset.
     */
    public void loadAd(AdRequest request) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDestroyed) {
                    return;
                }
                if (getChildCount() == 0) {
                    setBackgroundColor(Color.rgb(255, 200, 0));
                    TextView label = new TextView(getContext());
                    label.setText("Ad " + mAdUnitId);
                    label.setTextColor(Color.BLACK);
                    label.setGravity(Gravity.CENTER);
                    addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
                if (mAdListener != null) {
                    mAdListener.onAdLoaded();
                }
            }
        });
    }

    /**
     * An empty body here; the SDK pauses the ad's own processing.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        mDestroyed = true;
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAdSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = mAdSize.getWidthInPixels(getContext());
        int height = mAdSize.getHeightInPixels(getContext());
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
