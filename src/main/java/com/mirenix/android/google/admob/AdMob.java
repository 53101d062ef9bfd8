/*
 * Abstract base for one ad placement driven from Unity. It holds the activity, overlay layout,
 * size code, position, size and ad unit id that subclasses share, and declares their show, hide,
 * load, move and resize operations. It also supplies static dp/pixel conversions based on the
 * screen density.
 */
package com.mirenix.android.google.admob;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

public abstract class AdMob{
	protected Activity activity;
	
	protected ViewGroup layout;
	
	protected int bannerType = 0;	
		
	protected int height;
	protected int width;
	protected int x;
	protected int y;
	
	protected boolean removed = false;
	protected boolean isTablet;
	
	protected String pubID;
	
	public static float convertDpToPixels(float dp, Context context) {
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    // The factor is densityDpi over the 160 dpi baseline; at 320 dpi it is 2, so 50 dp gives
	    // 100 px, and convertPixelsToDp turns 100 px back into 50 dp.
	    return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
	
	public static float convertPixelsToDp(float px, Context context) {
	    Resources resources = context.getResources();
	    DisplayMetrics metrics = resources.getDisplayMetrics();
	    return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}
			
	public abstract void hide();
	public abstract void loadBanner(int bannerType, int x, int y, int width, int height);
	public abstract void remove();
	public abstract void reloadAd(int width, int height, int y, int x);
	public abstract void resize(float newWidth, float newHeight);
	public abstract void setAnchor(int anchor);
	public abstract void show();
	public abstract void translate(float newX, float newY);
}
