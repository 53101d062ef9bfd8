/*
 * Feeds a list view with catalog entries from the controller, building GameCatalogView rows whose
 * thumbnails come from the image cache or from an asynchronous decode of the controller's
 * thumbnail bytes. Controller list events arrive through onChanged. Add, remove, clear and refresh
 * all pass through a throttle that calls notifyDataSetChanged at most once per quiet period. While
 * that throttle is holding back a call, the adapter freezes a snapshot list, and getCount, getItem
 * and getView read the snapshot instead of the controller. Update events only redraw the row when
 * it is on screen. setController has to run before rows are requested, because every count and
 * item read goes through mController.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.common.EventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.services.ImageCache;

public class AppsAdapter extends BaseAdapter implements IObserver<EventArgs>, GameCatalogView.LifecycleListener, View.OnClickListener {
	/**
	 * Minimum gap between two dispatches from triggerDataSetModifiedNotification.
	 */
	private static final int DATA_SET_CHANGED_QUIESCENT_PERIOD_MS = 500; // 0.5 seconds
	private static final int INVALID_ITEM_ID = -1;
	/**
	 * Delay before an uncached thumbnail decode starts, so rows that scroll past within this time
	 * never decode.
	 */
	private static final int THUMB_LOAD_WAIT_INTERVAL_MS = 200; // 0.2 seconds

	/**
	 * Random key made once per process, used as the image cache namespace for every thumbnail this
	 * adapter gets, puts and releases.
	 */
	public static final String CATALOG_IMAGE = UUID.randomUUID().toString(); 
	
	private CatalogController mController;
	private Context mContext;
	private AbsListView mListView;
	private int mFrameHeight;
	private int mFrameWidth;
	/**
	 * Frozen copy of the controller's list while a throttled dispatch is pending; null means reads
	 * go straight to the controller. Guarded by this.
	 */
	private List<AppPresentation> mSnapshot = null;
	private final ImageCache mImageCache;
	private long mLastDataSetChangedTime = 0;
	private boolean mIsWaitingForDataSetChangedDispatch = false;
	/**
	 * IDs of apps with a thumbnail decode scheduled or running. It is guarded by its own monitor
	 * and cleared in the decode callback's finally block, or when the row is off screen after the
	 * wait.
	 */
	private final Set<Long> mIsDecoding = new HashSet<Long>();

	public AppsAdapter(Context context, AbsListView listView, ImageCache imageCache) {
		mContext = context;
		mListView = listView;
		mImageCache = imageCache;
		
		Display display = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		boolean isLandscape = Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation;
		
		// Frame width is half the display on xlarge landscape, 94% on large landscape, and the
		// full width otherwise; e.g. a 1280px xlarge landscape display gives 640.
		if(getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE && isLandscape)
			mFrameWidth = display.getWidth()/2; 
		else if (getScreenSize() == Configuration.SCREENLAYOUT_SIZE_LARGE  && isLandscape)
			mFrameWidth = display.getWidth()*94/100;
		else
			mFrameWidth = display.getWidth();
		
		// Starting row height, which setFrameHeight replaces once a thumbnail's aspect ratio is
		// known.
		mFrameHeight = (int) context.getResources().getDimension(R.dimen.catalog_game_max_height);
	}

	private GameCatalogView createView() {
		Ln.v("Creating a new view...");
		GameCatalogView retval = new GameCatalogView(mContext, mController, this);
		retval.setLayoutParams(new AbsListView.LayoutParams(getFrameWidth(), getFrameHeight()));
		Ln.v("createView: New view %X", retval.hashCode());
		return retval;
	}
	
	/**
	 * Linear search by equals over the current source (snapshot or controller), returning -1 for
	 * null or not found. It is needed because an app's position can shift between the start and
	 * the end of an asynchronous decode.
	 */
	private int getAppPosition(AppPresentation app) {
		int retval = -1;
		
		if(app != null) {
			for(int i = 0; i < getCount(); i++) {
				if(getPresentationAt(i).equals(app)) {
					retval = i;
					break;
				}
			}
		}
		
		return retval;
	}
	
	private int getFrameHeight() {
		return mFrameHeight;
	}

	private int getFrameWidth() {
		return mFrameWidth;
	}

	/**
	 * Reading the snapshot when one exists keeps the indices the list view saw at its last
	 * notifyDataSetChanged valid while the controller keeps changing.
	 */
	private AppPresentation getPresentationAt(int index) {
		synchronized (this) {
			if(mSnapshot != null)
				return mSnapshot.get(index);
			else
				return mController.getApp(index);
		}
	}
	
	private int getScreenSize() {
		Configuration config = mContext.getResources().getConfiguration();
		int screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
		try{
			// screenLayout is read reflectively; on any failure the NORMAL default stays, and the
			// mask keeps only the size bits.
			screenSize = config.getClass().getDeclaredField("screenLayout").getInt(config);
		}catch (Exception e){
			
		}
		return screenSize & Configuration.SCREENLAYOUT_SIZE_MASK;
	}
	
	private void handleAddEvent(ListChangedEventArgs eventArgs) {
		Ln.v("App added - notifying data set changed");
		triggerDataSetModifiedNotification();			
	}
	
	private void handleClearEvent(ListChangedEventArgs eventArgs) {
		Ln.v("List cleared - notifying data set changed");
		triggerDataSetModifiedNotification();		
	}

	private void handleRefreshEvent(ListChangedEventArgs eventArgs) {
		Ln.v("List refreshed - notifying data set changed");
		triggerDataSetModifiedNotification();		
	}

	private void handleRemoveEvent(ListChangedEventArgs eventArgs) {
		Ln.v("App removed - notifying data set changed");
		triggerDataSetModifiedNotification();
	}

	private void handleUpdateEvent(ListChangedEventArgs eventArgs) {
		Ln.v("Position %d updated", eventArgs.getPosition());
		
		/*
		 * Poke the view, if exists.
		 */
		View view = getPositionView(eventArgs.getPosition());		
		if(view != null) {
			Ln.v("Position is visible - updateing view");
			updateAppView(eventArgs.getPosition(), null, true);
		} else {
			Ln.v("Position not visible - nothing to do");
		}
	}
	
	private boolean isPositionVisible(int position) {
		return position >= mListView.getFirstVisiblePosition() &&
			   position <= mListView.getLastVisiblePosition();
	}
	
	/**
	 * Height follows the bitmap's aspect ratio scaled to part of the frame width: half on xlarge,
	 * two thirds on normal landscape, half on other landscape, and full width in portrait. For
	 * example, frame width 720 with a 400x200 bitmap in normal portrait gives 720*200/400 = 360.
	 * It uses integer math, bitmapWidth 0 would throw, and the single shared height applies to
	 * every row sized after it.
	 */
	private void setFrameHeight(int bitmapWidth, int bitmapHeight) {
		
		if(getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			mFrameHeight =  (mFrameWidth/2)* bitmapHeight/bitmapWidth;
		else if(getScreenSize() == Configuration.SCREENLAYOUT_SIZE_NORMAL){
			if(Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation){
					mFrameHeight =  (mFrameWidth*2/3)* bitmapHeight/bitmapWidth;
			}
			else{
				mFrameHeight = mFrameWidth* bitmapHeight/bitmapWidth;
			}
		}
		else{
			if(Configuration.ORIENTATION_LANDSCAPE == mContext.getResources().getConfiguration().orientation){
				mFrameHeight =  (mFrameWidth/2)* bitmapHeight/bitmapWidth;	
			}
			else{
				mFrameHeight = mFrameWidth* bitmapHeight/bitmapWidth;			
			}
		}
		
	}
	
	/**
	 * If at least 500ms have passed since the last dispatch, it drops the snapshot and notifies at
	 * once. Otherwise, unless a retry is already pending, it freezes a snapshot, notifies once so
	 * the views read it, and retries after the remaining time plus 5%. For example, 200ms after
	 * the last dispatch it waits (500-200)*1.05 = 315ms.
	 */
	private void triggerDataSetModifiedNotification() {
		long now = System.currentTimeMillis();
		boolean shouldNotifyUIThread = (now - mLastDataSetChangedTime >= DATA_SET_CHANGED_QUIESCENT_PERIOD_MS);
		
		if(shouldNotifyUIThread) {
			Ln.v("Data set changed - notifying");
			mLastDataSetChangedTime = now;
			mIsWaitingForDataSetChangedDispatch = false;
			// Clearing the snapshot points getCount and getPresentationAt back at the live
			// controller before the list view reads them again.
			synchronized (this) {
				/* From this point we're again directed at the controller. */
				mSnapshot = null;				
			}
			notifyDataSetChanged();
		}
		else {
			if(mIsWaitingForDataSetChangedDispatch) {
				Ln.v("Already waiting for a dispatch - ignoring data-set-changed notification request");
			}
			else {
				long timeFromLastDispatch = now - mLastDataSetChangedTime;
				long timeToWait = (int)( ((float)(DATA_SET_CHANGED_QUIESCENT_PERIOD_MS - timeFromLastDispatch)) * 1.05f );
				mIsWaitingForDataSetChangedDispatch = true;
				Ln.v("Not enough time between notification, waiting %dms before next dispatch", timeToWait);
				
				synchronized (this) {
					/* We take a snapshot of the controller data and direct the views at the snapshot. */
					mSnapshot = new ArrayList<AppPresentation>(mController.count());
					for(int i = 0; i < mController.count(); i++)
						mSnapshot.add( mController.getApp(i) );
				}

				/* Notify the UI thread - this will change the views to point onto the snapshot */
				notifyDataSetChanged();
				
				/*
				 * Start the dispatching using a timer.
				 */
				new CountDownTimer(timeToWait, timeToWait) {
					
					@Override
					public void onTick(long millisUntilFinished) { /* nop */ }
					
					@Override
					public void onFinish() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							
							@Override
							public void run() {
								// By now the wait exceeds the quiet period, so this call takes the
								// immediate branch, resets the pending flag and returns to the
								// live controller.
								triggerDataSetModifiedNotification();
							}
						});
					}
				}.start();
			}
		}
	}

	/**
	 * Binds the app's thumbnail to a row. With a cached bitmap and no forced reload, the callback
	 * runs synchronously on the given view. Otherwise it marks the app, waits
	 * THUMB_LOAD_WAIT_INTERVAL_MS, and decodes only if the app is still visible by then. view is
	 * used only on the synchronous path; the update handler passes null and forces the
	 * asynchronous path.
	 */
	private void updateAppView(int position, GameCatalogView view, boolean forceLoadThumb) {
		final AppPresentation app = getPresentationAt(position);
		final AtomicBoolean isAsync = new AtomicBoolean();
		
		final GameCatalogView gameView = view;
		
		final Bitmap cachedBitmap = mImageCache.get(AppsAdapter.CATALOG_IMAGE, app.getPackageName());
		
		ImageCache.DecodeCallback callback = new ImageCache.DecodeCallback() {
			
			@Override
			public void handleResult(final Bitmap theBitmap) {
				try {
					// Position is recomputed from the app, because the list may have changed while
					// decoding.
					int position = getAppPosition(app);
					
					if(isAsync.get() == true) {
						Ln.v("Asynchronous bitmap fetch and decode finished for position %d, result %s null", position, (theBitmap == null ? "is" : "not"));
					}
					
					if(theBitmap != null) {
						// An asynchronous result looks its row up again by position, since the
						// view passed in may have been recycled for another app in the meantime.
						GameCatalogView catalogView = isAsync.get() ? getPositionView(position) : gameView;
						
						if(catalogView != null) {
							Ln.v("Position %d is visible, updating view", position);
							
							// prevent memory leaks - release the current thumbnail if it's a showing view
							if(catalogView.getViewState() == GameCatalogView.GameCatalogState.Showing) {
								catalogView.setThumbnail(null); // release our hold over the bitmap
								mImageCache.release(AppsAdapter.CATALOG_IMAGE, app.getPackageName());
							}

							catalogView.setThumbnail(theBitmap);
														
							int bitmapWidth = theBitmap.getWidth();
							int bitmapHeight = theBitmap.getHeight();
							setFrameHeight(bitmapWidth, bitmapHeight);
							
							catalogView.setLayoutParams(new AbsListView.LayoutParams(getFrameWidth(), getFrameHeight()));

							// Only freshly decoded bitmaps are put into the cache; synchronous
							// hits already came from it.
							if(isAsync.get() == true) {
								mImageCache.put(AppsAdapter.CATALOG_IMAGE,
												app.getPackageName(),
												theBitmap);
							}
							
							// Fade in only for asynchronous loads, so cache hits appear instantly.
							catalogView.setFadeIn(isAsync.get());
							catalogView.setApp(app);
						} else {
							Ln.v("Position %d is not visible", position);
							if(isAsync.get() == true) {
								Ln.v("Caching decoded thumbnail");
								/*
								 * We're not visible, cache the thumbnail instead of bothering the UI.
								 */
								mImageCache.put(AppsAdapter.CATALOG_IMAGE,
										app.getPackageName(),
										theBitmap);
								/*
								 * Release the cache since we're putting the bitmap in an invisible field!
								 */
								mImageCache.release(AppsAdapter.CATALOG_IMAGE,
										app.getPackageName());
							}
						}
					}
				} finally {
					// Runs even if updating the view throws, so the app can be decoded again
					// later.
					synchronized (mIsDecoding) {
						mIsDecoding.remove(app.getID());
					}
				}
			}
		};
		
		Ln.v("updating view for position: %d", position);
		
		if(cachedBitmap != null && forceLoadThumb == false) {
			Ln.v("Image in cache - updating synchronously");
			isAsync.set(false); /* synchronous update - no fade-in */
			callback.handleResult(cachedBitmap);
		} else { 
			// Checking and adding under one lock lets only one caller per app ID schedule a
			// decode; duplicates return without touching the row.
			synchronized (mIsDecoding) {
				if(mIsDecoding.contains(app.getID()) == true) {
					Ln.v("Already decoding app %d, won't start another job", app.getID());
					return;
				}
				
				mIsDecoding.add(app.getID());
			}
			
			Ln.v("Image for app %d not cached or cache bypass - decoding asynchronously", app.getID());
			isAsync.set(true);

			new CountDownTimer(THUMB_LOAD_WAIT_INTERVAL_MS, THUMB_LOAD_WAIT_INTERVAL_MS) {

				@Override
				public void onTick(long millisUntilFinished) {
					/* nop */
				}

				@Override
				public void onFinish() {
					new Handler(Looper.getMainLooper()).post(new Runnable() {

						@Override
						public void run() {
							// If the app is off screen after the wait, its mark is dropped so that
							// a later getView can start the decode.
							if(isPositionVisible( getAppPosition(app) ))
								mImageCache.decodeAsync(new ControllerImageDataProvider(app), callback);
							else {
								// if this is not visible after the inner wait time, just release the decode so that when
								// the user reaches it it will perform the work
								synchronized (mIsDecoding) {
									mIsDecoding.remove(app.getID());
								}
							}
								
						}
						
					});
					
				}
			}.start();
		}
	}
	
	@Override
	public int getCount() {
		// Any exception, such as no controller having been set, is logged and reported as an empty
		// list.
		try {
			synchronized (this) {
				if(mSnapshot != null)
					return mSnapshot.size();
				else
					return mController.count();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			Ln.e(ex, "getCount threw an exception");
		}
		
		return 0;
	}
	
	@Override
	public Object getItem(int position) {
		try {
			return getPresentationAt(position);
		} catch(Exception ex) {
			ex.printStackTrace();
			Ln.e(ex, "getItem threw an exception");
		}
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		// IDs come from AppPresentation.getID, falling back to INVALID_ITEM_ID when the item
		// cannot be read; hasStableIds relies on these.
		try {
			AppPresentation app = (AppPresentation)getItem(position);
			if(app != null)
				return app.getID();
		} catch(Exception ex) {
			ex.printStackTrace();
			Ln.e(ex, "getItemId threw an exception");
		}
		
		return INVALID_ITEM_ID;
	}

	/**
	 * Maps a position to a list child by subtracting the first visible position, returning null
	 * when off screen; e.g. first visible 10 and position 12 give child index 2.
	 */
	public GameCatalogView getPositionView(int position) {
		GameCatalogView retval = null;
		
		if(isPositionVisible(position)) {
			retval = (GameCatalogView) mListView.getChildAt( position - mListView.getFirstVisiblePosition() );
		}
		
		return retval;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AppPresentation presentation = getPresentationAt(position);
		
		Ln.v("getView called for app: %s", presentation.getName());
		
		GameCatalogView holder;
		
		if(convertView != null) {			
			holder = (GameCatalogView)convertView;
		} else { 
			holder = createView();
		}
		
		// Recycled rows are reused, and a row is rebound with a thumbnail load only when it shows
		// a different app, so repeated getView calls for the same app do not reload.
		if(StringUtils.isNullOrEquals(presentation, holder.getApp()) == false) {
			Ln.v("View mismatch - re-initializing view's app");

			holder.setLifecycleListener(this); /* in case it was cached in child pool and is now being reused */
			holder.setThumbnail(null); /* in case it was cached in child pool and is now being reused */
			holder.setApp(presentation);
			
			
			updateAppView(position, holder, false);
		}

		return holder;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onChanged(IObservable<EventArgs> subject,
			EventArgs args) {
		// Dispatches list change events by action; other event types and unlisted actions are
		// ignored.
		if(args instanceof ListChangedEventArgs) {
			ListChangedEventArgs changeArgs = (ListChangedEventArgs)args;
			if(ListChangedEventArgs.Action.Add.equals(changeArgs.getAction()))
				handleAddEvent(changeArgs);
			else if(ListChangedEventArgs.Action.Update.equals(changeArgs.getAction()))
				handleUpdateEvent(changeArgs);
			else if(ListChangedEventArgs.Action.Refresh.equals(changeArgs.getAction()))
				handleRefreshEvent(changeArgs);
			else if(ListChangedEventArgs.Action.Remove.equals(changeArgs.getAction()))
				handleRemoveEvent(changeArgs);
			else if(ListChangedEventArgs.Action.Clear.equals(changeArgs.getAction()))
				handleClearEvent(changeArgs);
		}
	}

	@Override
	public void onClick(View v) {
		// An IOException from the controller is logged and the click is otherwise dropped.
		try { mController.appActivated(((GameCatalogView)v).getApp());}
		catch (IOException e) { Ln.e(e, "Cannot activate application"); }
	}

	@Override
	public void onDetachedFromWindow(final GameCatalogView view) {
		/*
		 * The 'release' operation is posted to the main looper rather than run immediately.
		 */
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			
			@Override
			public void run() {
				// view.getApp() must still be non-null when this posted runnable runs.
				Ln.v("View for %s detached, releasing image...", view.getApp().getPackageName());
								
				//set thumbnail to null to release the image view and flush space taken by the bitmap
				view.setThumbnail(null);
				
				// release the memory refernce
				mImageCache.release(AppsAdapter.CATALOG_IMAGE, view.getApp().getPackageName());
			}
		});		
	}
	
	public void release() {
		// Stops receiving controller events and clears the image cache passed to the constructor.
		mController.unregisterObserver(this);
		mImageCache.clear();
	}

	public void setController(CatalogController controller) {
		mController = controller;
		// Unregistering first keeps a repeated call with the same controller from registering this
		// adapter twice.
		mController.unregisterObserver(this);
		mController.registerObserver(this);
	}
	
	/**
	 * Gives ImageCache.decodeAsync the thumbnail bytes for one app, asking the controller only
	 * when the cache requests them.
	 */
	private class ControllerImageDataProvider implements ImageCache.ImageDataProvider {
		private final AppPresentation mApp;
		
		public ControllerImageDataProvider(AppPresentation app) {
			mApp = app;
		}

		@Override
		public byte[] getImageData() throws IOException {
			return mController.getAppThumbnail(mApp);
		}
	}

}
