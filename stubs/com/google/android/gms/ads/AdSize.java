/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize: the banner sizes the kit
 * chooses from, in dp (as the kit's AdMobBanner compares them) and in pixels for a context.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.TypedValue;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
    public static final AdSize WIDE_SKYSCRAPER = new AdSize(160, 600);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /**
     * @return the width in dp.
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * @return the height in dp.
     */
    public int getHeight() {
        return mHeight;
    }

    public int getWidthInPixels(Context context) {
        return toPixels(mWidth, context);
    }

    public int getHeightInPixels(Context context) {
        return toPixels(mHeight, context);
    }

    private static int toPixels(int dp, Context context) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
