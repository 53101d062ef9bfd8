/*
 * Places one AdMob banner over the current Unity activity, with every view change posted through
 * runOnUiThread. loadBanner refreshes the activity and calls reloadAd. reloadAd picks an AdSize
 * from bannerType, turns the anchor and x/y into bottom/left margins, and on first use creates the
 * AdView, an overlay RelativeLayout and the ad request. The listener records wasLoaded and applies
 * the show flag. show, hide, remove and resize work on the shared adView and layout, while
 * setAnchor and translate affect only later loads.
 */
package com.mirenix.android.google.admob;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

public class AdMobBanner extends AdMob{
	public enum AdAnchor{
		LowerLeft,
		LowerCenter,
		LowerRight,
		
		UpperLeft,
		UpperCenter,
		UpperRight,
		
		MiddleLeft,
		MiddleCenter,
		MiddleRight
	}
	
	/**
	 * Set by the listener: true after onAdLoaded, false after onAdFailedToLoad; show() acts only
	 * while it is true.
	 */
	private boolean wasLoaded = false;
	/**
	 * Requested visibility; onAdLoaded applies it, so a banner that finishes loading after hide()
	 * stays GONE.
	 */
	private boolean show = false;
	
	protected AdView adView;
	/**
	 * Read only when reloadAd computes margins, so setAnchor must come before loadBanner or resize
	 * to move the ad.
	 */
	protected AdAnchor anchor = AdAnchor.LowerLeft;
	
	/**
	 * Only stores settings; no view or ad request exists until loadBanner is called.
	 */
	public AdMobBanner(int bannerType, boolean isTablet, String pubID){		
		System.out.println("Instancing new ad ("+bannerType+")");
		this.bannerType = bannerType;		
		activity = UnityPlayer.currentActivity;
		this.isTablet = isTablet;
		this.pubID = pubID;
		System.out.println("Ad ("+bannerType+") was created successfully.");

	}
	
	@Override
	public void hide() {
		// The two messages tell which check failed: no activity here, or no AdView built yet
		// inside the runnable.
		if(activity == null){
			System.out.println("Couldnt hide ad 2#");
		}
	  else activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {					
				if(adView == null){
					System.out.println("Couldnt hide ad 1#");
				}else{
					show = false;
					adView.setVisibility(View.GONE);
					System.out.println("Ad has been hidden.");
				} 
			}});
	}



	@Override
	public void loadBanner(int bannerType, int x, int y, int width, int height) {
		this.bannerType = bannerType;
		// Re-read so that each load uses the activity Unity has at that moment rather than the one
		// seen by the constructor.
		activity = UnityPlayer.currentActivity;	
		// x and y go straight to reloadAd and are not stored in the fields that resize later
		// passes on.
		reloadAd(width, height, y, x);
	}

	@Override
	public void reloadAd(int width, int height, int y, int x) {
		// Without an activity there is no UI thread to post to, so the call does nothing.
		if(activity == null ) return;
		System.out.println("Reloading ad...");
		 activity.runOnUiThread(new Runnable() {
       	 	@Override
			public void run() {		
       	 		// A fresh layout is built, and attached, only when no adView exists
       	 		// yet.
       	 		if(adView == null) layout = new RelativeLayout(activity);		
       	 		AdSize bannerSize = null;
       	 	
       	 		System.out.println("Defining adsize...");
       	 		// Codes: 0 yields no size, so no view is built; 1 and any unknown code give
       	 		// BANNER; 3 to 5 pick fixed sizes; 2 chooses from width and height.
       	 		switch(bannerType){
       	 		case 0: //native
       	 			bannerSize = null;
       	 			break;
       	 		case 1: //default banner
       	 			bannerSize = AdSize.BANNER;
       	 			break;
       	 		case 2: //auto-decide banner
       	 			System.out.println(" deciding ad size");
       	 			System.out.println("Width "+width+" height: "+height);
       	 			System.out.println("This device is tablet: "+isTablet);
       	 			
       	 			// Widths are checked from widest down, then heights; non-tablets fall back to
       	 			// BANNER. E.g. width 500, height 55: 500 >= 468 but 55 < 60, so BANNER; width
       	 			// 800, height 70 on a tablet gives FULL_BANNER.
       	 			if(width >= 728){ //leaderboard
       	 				if(height >= 90){ //leaderboard
           	 				if(isTablet) bannerSize = AdSize.LEADERBOARD;
           	 				else bannerSize = AdSize.BANNER;  	 					
           	 			} else if(height >= 60){
           	 				if(isTablet) bannerSize = AdSize.FULL_BANNER;
           	 				else bannerSize = AdSize.BANNER;
           	 			}	 					
       	 			}else if(width >= 468){ //banner
       	 				if(height >= 60){ 
           	 				if(isTablet) bannerSize = AdSize.FULL_BANNER;
           	 				else bannerSize = AdSize.BANNER;  	 					
           	 			} else if(height >= 50){
           	 				bannerSize = AdSize.BANNER;
           	 			}
       	 			} else if (width >= 320){ //small banner
       	 				if(height >= 50){ 
           	 				bannerSize = AdSize.BANNER;  	 					
           	 			}
       	 			} else if (width >= 300){ //med rect
       	 				if(height >= 250){ 
           	 				if(isTablet) bannerSize = AdSize.MEDIUM_RECTANGLE;
           	 				else bannerSize = AdSize.BANNER;  	 					
           	 			}
       	 			}
       	 		
       	 			if(bannerSize != null){
       	 				System.out.println("Decided for banner: "+bannerSize.toString());
       	 			}else{
       	 				System.out.println("Found no siutable ad size.");
       	 				// With no fit, e.g. width 200, the runnable ends here and no view or
       	 				// request is made.
       	 				return;
       	 			}
       	 			break;
       	 		case 3: //large banner
       	 			bannerSize  = AdSize.FULL_BANNER;
       	 			break;
       	 		case 4: //med rect
       	 			bannerSize  = AdSize.MEDIUM_RECTANGLE;
       	 			break;
       	 		case 5: //skyscraper
       	 			bannerSize  = AdSize.WIDE_SKYSCRAPER;
       	 			break;
       	 		default:
       	 			bannerSize  = AdSize.BANNER;
       	 			break;
       	 		}
       	 		
       	 		if(bannerSize != null){
       	 			final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
           	 			RelativeLayout.LayoutParams.WRAP_CONTENT,
           	 			RelativeLayout.LayoutParams.WRAP_CONTENT
           	 		);	

        			// These first margins are replaced below once the anchor offset is known.
        			params.bottomMargin = y;
           	 		params.leftMargin = x;
           	 		
           	 		// Aligned to the parent's bottom-left, so leftMargin moves the ad right and
           	 		// bottomMargin moves it up.
           	 		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
           	 	 	params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
           	 		
           	 		// AdSize dimensions are in dp, e.g. BANNER is 320 by 50.
           	 		int adHeight = bannerSize.getHeight();
           	 		int adWidth = bannerSize.getWidth();
           	 		
                   
                    float leftDP = 0;
                    float topDP = 0;
                    
                    // Offsets are in dp within a width by height area: center anchors use half the
                    // spare room, right or upper anchors use all of it. E.g. width 400 with BANNER
                    // and LowerCenter gives leftDP = 200 - 160 = 40; LowerLeft adds nothing.
                    switch(anchor){
                    case LowerCenter:
                    	leftDP = width/2f - adWidth/2f;
                    	break;
                    case LowerRight:
                    	leftDP = width - adWidth;
                    	break;
                    case UpperLeft:
                    	topDP = height - adHeight;
                    	break;
                    case UpperCenter:
                    	topDP = height - adHeight;
                    	leftDP = width/2f - adWidth/2f;
                    	break;
                    case UpperRight:
                    	leftDP = width - adWidth;
                    	topDP = height - adHeight;
                    	break;
                    case MiddleLeft:
                    	topDP = height/2f - adHeight/2f;
                    	break;
                    case MiddleCenter:
                    	topDP = height/2f - adHeight/2f;
                    	leftDP = width/2f - adWidth/2f;
                    	break;
                    case MiddleRight:
                    	topDP = height/2f - adHeight/2f;
                    	leftDP = width - adWidth;
                    	break;
                	default:
                    }
                    
                    
                    // The dp offset is converted to pixels and added to the pixel x/y, so 40 dp at
                    // density factor 2 with x = 10 gives leftMargin 90.
                    params.leftMargin =(int)(x+convertDpToPixels(leftDP, activity));
                    params.bottomMargin =(int)(y+convertDpToPixels(topDP, activity));
                    
                    System.out.println("leftMargin : "+params.leftMargin);
                    System.out.println("bottomMargin : "+params.bottomMargin);
                    
           	 		// The view, overlay layout and request are created only when no adView exists;
           	 		// resize clears adView first so that this path runs again.
           	 		if(adView == null){
                    	adView = new AdView(activity);
                    	
                        if ( adView.getParent() != null ) {
                            layout.removeView(adView);
                        }
                        
                        // A view not yet attached is its own root, so this adds adView itself to
                        // the layout with the computed margins.
                        layout.addView(adView.getRootView(), params);
                        // The layout is added over the activity's content at full size, so the
                        // banner floats above the Unity view.
                        activity.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            
                        // Size and ad unit id are set before loadAd, which the AdView needs in
                        // order to make a request.
                        adView.setAdSize(bannerSize);
                        adView.setAdUnitId(pubID);
                        
                        AdRequest.Builder adRequestB = new AdRequest.Builder();
                        adRequestB.addTestDevice("YOUR_TEST_DEVICE_ID");
                 		AdRequest adRequest = adRequestB.build();
                        adView.loadAd(adRequest);

                        // A final copy lets the anonymous listener read the chosen size.
                        final AdSize bannerSizeFinal = bannerSize;
                        adView.setAdListener(new AdListener() {
                        	  @Override
                        	  public void onAdFailedToLoad(int errorCode) {
                        	    System.out.println("onAdFailedToLoad: "+errorCode);
                        	    wasLoaded = false;
                        	    // INVISIBLE, unlike GONE, keeps the view's space in the layout.
                        	    adView.setVisibility(View.INVISIBLE);
                        	  }
                        	  

                        	  public void onAdLoaded() {
                        		  System.out.println("Recieved ad... anchor: "+anchor.name());
                        		  System.out.println("activity width: "+activity.getWindow().getDecorView().getWidth());
                        		  System.out.println("activity height: "+activity.getWindow().getDecorView().getHeight());
                        		  System.out.println("x: "+params.leftMargin);
                        		  System.out.println("y: "+params.bottomMargin);
                        		  System.out.println("ad width in px: "+bannerSizeFinal.getWidthInPixels(activity));
                        		  System.out.println("ad height in px: "+bannerSizeFinal.getHeightInPixels(activity));
                        		  
                        		  // The dp height is worked out only for the log line.
                        		  float adHeight = convertPixelsToDp(bannerSizeFinal.getHeightInPixels(activity), activity.getBaseContext());
                        		  System.out.println("ad height in dp: "+adHeight);
                        		  wasLoaded = true;
                        		  // Visibility follows the show flag, so a load does not reveal a
                        		  // banner that was not asked to show.
                        		  adView.setVisibility(show?View.VISIBLE:View.GONE);
                        		  // A layout pass is posted to the UI thread so the layout
                        		  // measures the newly filled AdView.
                        		  UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
									@Override
									public void run() {
										layout.requestLayout();
									}});

                        	  }
                        });
                  
                      
                    }	
        		}
       		}
       	});   
	}

	@Override
	public void remove() {
		if(activity == null ) return;
      	activity.runOnUiThread(new Runnable() {
            @Override
			public void run() {	
            	// Only detaches the view; adView stays set and is not destroyed.
            	if(adView != null)layout.removeView(adView);
            } 
      	});   
	}

	@Override
	public void resize(float newWidth, float newHeight) {
		// The arguments are fractions of the decor view's pixel size, stored as dp. A 1080 px wide
		// view at density factor 3 with newWidth 1 gives width 360, which reloadAd then compares
		// with the 728, 468, 320 and 300 thresholds.
		width = (int)convertPixelsToDp((activity.getWindow().getDecorView().getWidth())*newWidth, activity);
		height = (int)convertPixelsToDp((activity.getWindow().getDecorView().getHeight())*newHeight, activity);
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				// The destroy is queued on the UI thread, so it runs before the UI-thread work
				// queued by the loadBanner call below, which then builds the banner anew.
				if(adView != null){adView.destroy(); layout.removeView(adView); adView = null;}
			} 
		});   
		// The x and y stored by translate are passed here, so a move set by translate appears at
		// this reload.
		loadBanner(bannerType, x, y, width, height);
	}

	@Override
	public void setAnchor(int anchor) {
		// Codes 0 to 8 follow the enum order; any other code gives LowerCenter rather than the
		// field's LowerLeft default.
		switch(anchor){
		case 0:
			this.anchor = AdAnchor.LowerLeft;
			break;
		case 1:
			this.anchor = AdAnchor.LowerCenter;
			break;
		case 2:
			this.anchor = AdAnchor.LowerRight;
			break;
		case 3:
			this.anchor = AdAnchor.UpperLeft;
			break;
		case 4:
			this.anchor = AdAnchor.UpperCenter;
			break;
		case 5:
			this.anchor = AdAnchor.UpperRight;
			break;
		case 6:
			this.anchor = AdAnchor.MiddleLeft;
			break;
		case 7:
			this.anchor = AdAnchor.MiddleCenter;
			break;
		case 8:
			this.anchor = AdAnchor.MiddleRight;
			break;
		default:
			this.anchor = AdAnchor.LowerCenter;
			break;
		}
		
	}

	@Override
	public void show() {
		if(activity == null ) return;
      	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				if(adView != null){
					// Before any ad has loaded the call is dropped and show stays false, so a
					// later onAdLoaded keeps the view GONE.
					if(wasLoaded){
						show = true;
						adView.setVisibility(View.VISIBLE);
					}	
				}
			} 

		});   
	}

	@Override
	public void translate(float newX, float newY) {
		// Stores pixel offsets as fractions of the decor view, e.g. 0.5 of 1080 px gives 540;
		// nothing moves until resize reloads the banner.
		x = (int)(activity.getWindow().getDecorView().getWidth()*newX);
		y = (int)(activity.getWindow().getDecorView().getHeight()*newY);
	}
	
	
}
