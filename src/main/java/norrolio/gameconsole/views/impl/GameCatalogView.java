/*
 * A LinearLayout card for one catalog entry. It inflates the catalog_game layout and shows a
 * loading, thumbnail, new-badge and play-button state for an AppPresentation, with a second
 * "flipped" panel that slides in from the side. setApp and resetState both go through refreshView,
 * which first calls restoreDefaultState to clear animations and hide elements, then shows them
 * again according to mViewState, the app's availability and isNew. setThumbnail moves mViewState
 * between Loading and Showing. Touches pass through a GestureDetector: horizontal flings go to
 * CatalogController.onSwipe, and a release that no fling consumed counts as a click on the
 * listener passed in. swipeFlipMode runs the slide animations and toggles the app's flipped flag.
 */
package norrolio.gameconsole.views.impl;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AspectRatioImageView;
import com.dalrodex.utils.Ln;

import java.lang.reflect.Field;

import norrolio.gameconsole.controllers.AppPresentation;
import norrolio.gameconsole.controllers.CatalogController;

public class GameCatalogView extends LinearLayout {

	public enum GameCatalogState { Loading, Showing };

	/**
	 * Fling limits, compared with MotionEvent coordinates in pixels and velocities in pixels per
	 * second: a fling fails if it drifts more than 250 vertically, and it needs more than 80 of
	 * horizontal travel and more than 120 of horizontal speed.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 80;
	private static final int SWIPE_THRESHOLD_VELOCITY = 120;

	private LifecycleListener mLifecycleListener;
	private AppPresentation mApp;
	/**
	 * Receives this card through onClick when a touch is released without being consumed as a
	 * fling.
	 */
	private View.OnClickListener mAdapter;
	private CatalogController mController;
	private RelativeLayout mGameCatalogContainer;
	private RelativeLayout mGameCatalogFlipped;
	private AspectRatioImageView mGameThumbnailView;
	private Context mContext;
	private View mGameView;
	private GameCatalogState mViewState = GameCatalogState.Loading;
	private TextView mFlippedGameTitle;
	private TextView mFlippedGameDescription;
	/**
	 * Decides whether refreshView animates the thumbnail and badges in; resetState clears it, and
	 * only setFadeIn sets it again.
	 */
	private boolean mFadeIn = true;

	// animations
	private Animation mNewButtonFadeInAnimation;
	private Animation mCategoryFadeInAnimation;
	private Animation mFreeButtonFadeInAnimation;
	private Animation mUnlockButtonFadeInAnimation;
	private Animation mGameThumbnailFadeInAnimation;
	private Animation mGameThumbnailFadeOutAnimation;

	private Animation mLeftToCenterAnimation;
	private Animation mCenterToRightAnimation;
	private Animation mRightToCenterAnimation;
	private Animation mCenterToLeftAnimation;
	/**
	 * Set only by the listeners on mCenterToLeftAnimation and mLeftToCenterAnimation. Each of the
	 * four slide cases in swipeFlipMode starts one of those two, so the flag covers every flip.
	 */
	private boolean mInFlippedModeAnimation = false;

	// view elements
	private ImageView mNewGameIcon;
	private ImageView mPlayButton;
	private ImageView mLockedButton;
	private ImageView mFlippedPlayButton;
	private RelativeLayout mLoadingGameLayout;
	private TextView mLoadingTextView;
	private GestureDetector mGestureDetector;
	private View.OnTouchListener mGestureListener;

	public GameCatalogView(Context context, CatalogController controller, View.OnClickListener adapter) {
		super(context);
		mController = controller;
		LayoutInflater inflater = LayoutInflater.from(context);
		mAdapter = adapter;
		mViewState = GameCatalogState.Loading;
		mContext = context;

		TableLayout dataHolder = new TableLayout(context);
		// inflate with a non-null root attaches the layout and returns that root, so mGameView is
		// dataHolder itself, and the touch listener below sits on the whole table.
		mGameView = inflater.inflate(R.layout.catalog_game, dataHolder);
		addView(dataHolder, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		initGameView(mGameView);

		// mApp is still null here, so only the views are reset and no model flag is touched.
		restoreDefaultState();

		// gesture detection; no context is given, so the detector uses default configuration values
		mGestureDetector = new GestureDetector((Context) null, new MyGestureDetector());
		mGestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Treat a cancelled touch as a release
				int initialAction = event.getAction();
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					event.setAction(MotionEvent.ACTION_UP);
				}

				// If flinged --> return
				if (mGestureDetector.onTouchEvent(event) == false && initialAction == MotionEvent.ACTION_UP) {
					mAdapter.onClick(GameCatalogView.this);
					return false;
				}
				return true;
			}
		};

		mGameView.setOnTouchListener(mGestureListener);
	}

	// extract screen layout size
	private int getScreenSize() {
		int screenLayout;
		Configuration config = getResources().getConfiguration();
		// If screenLayout is supported
		try {
			// Read the screen layout bits via reflection
			Field f = config.getClass().getDeclaredField("screenLayout");
			// Configuration.screenLayout is read by reflection; any failure falls back to the
			// small size, which lets restoreDefaultState keep the flipped panel visible.
			screenLayout = f.getInt(config);
		}
		// Otherwise, use Configuration.SCREENLAYOUT_SIZE_SMALL
		catch (Exception ex) {
			screenLayout = Configuration.SCREENLAYOUT_SIZE_SMALL;
		}
		// The mask keeps only the size bits, e.g. 0x22 (long, normal) & 0x0f gives 2,
		// SCREENLAYOUT_SIZE_NORMAL.
		return screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	private void initGameView(View gameView) {		

		// Each element gets its own instance of the same fade-in resource, so resetting or
		// restarting one does not disturb the others.
		mNewButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
		mCategoryFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);		
		mFreeButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
		mUnlockButtonFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
		mGameThumbnailFadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_in_animation);
		mGameThumbnailFadeOutAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_animation);		
		
		mGameThumbnailFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				if (mApp != null) {
					// Inside the anonymous listener, this is the listener, so the logged hash
					// identifies the listener rather than the card.
					Ln.d("mGameThumbnailFadeInAnimation: Starting for %s (this = %X)", mApp.getName(), this.hashCode());
				} else {
					Ln.d("mGameThumbnailFadeInAnimation: Starting for NULL (this = %X)", this.hashCode());
				}
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (mApp != null) {
					Ln.d("mGameThumbnailFadeInAnimation: Ended for %s (this = %X)", mApp.getName(), this.hashCode());
				} else {
					Ln.d("mGameThumbnailFadeInAnimation: Ended for NULL (this = %X)", this.hashCode());
				}
			}
		});
		
		mLeftToCenterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.left_exit_to_right_animation);
		mCenterToRightAnimation = AnimationUtils.loadAnimation(mContext, R.anim.left_to_right_exit_animation);
		mRightToCenterAnimation = AnimationUtils.loadAnimation(mContext, R.anim.right_exit_to_left_animation);
		mCenterToLeftAnimation = AnimationUtils.loadAnimation(mContext, R.anim.right_to_left_exit_animation);

		mCenterToLeftAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {				
				mInFlippedModeAnimation = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {				
				mInFlippedModeAnimation = false;				
			}
		});

		mLeftToCenterAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {				
				mInFlippedModeAnimation = true;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				mInFlippedModeAnimation = false;
			}
		});

		mGameThumbnailView = (AspectRatioImageView)gameView.findViewById(com.dalrodex.publishingkit.R.id.ThumbnailView);			
		mLoadingGameLayout = (RelativeLayout)gameView.findViewById(com.dalrodex.publishingkit.R.id.loading_game_layout);
		mNewGameIcon = (ImageView) gameView.findViewById(com.dalrodex.publishingkit.R.id.btnNew);				
		mLoadingTextView = (TextView) gameView.findViewById(com.dalrodex.publishingkit.R.id.txtLoading);
		mPlayButton = (ImageView) gameView.findViewById(R.id.PlayBtn);	
		mGameCatalogContainer = (RelativeLayout)gameView.findViewById(R.id.game_catalog_container);
		mGameCatalogFlipped = (RelativeLayout)gameView.findViewById(R.id.game_catalog_flipped);
		mFlippedGameTitle = (TextView)gameView.findViewById(R.id.txtGameTitle);
		mFlippedGameDescription = (TextView)gameView.findViewById(R.id.txtGameDescription);
		mFlippedPlayButton = (ImageView)gameView.findViewById(R.id.flipped_play_button);

		// bring other elements to front
		mGameThumbnailView.bringToFront();
		if (mPlayButton != null) {
			mPlayButton.bringToFront();
		}
		if (mLockedButton != null) {
			mLockedButton.bringToFront();
		}			
		mNewGameIcon.bringToFront();
	}

	private void refreshView() {
		// A constant, so the play button depends only on Showing and Available.
		final boolean viewReady = true;
		Ln.v("refreshView: %X - %b - %s (%b)",
				this.hashCode(),
				viewReady, 
				mApp != null ? mApp.getPackageName() : "<empty>",
				mApp != null?mApp.getShowSwipeOnInit(): false);

		restoreDefaultState();

		if (mApp != null) {			
			// Fill in the flipped side
			mFlippedGameTitle.setText(mApp.getName());
			mFlippedGameDescription.setText(mApp.getDescription());			

			// The flipped play button is always shown
			if (mFlippedPlayButton != null) {
				mFlippedPlayButton.setVisibility(View.VISIBLE);
			}

			if (mApp.isInFlippedMode()) {
				mGameCatalogContainer.startAnimation(mCenterToLeftAnimation);
				mGameCatalogFlipped.startAnimation(mRightToCenterAnimation);
			}

			// The thumbnail is visible only after setThumbnail has received a non-null bitmap; in
			// the Loading state it stays hidden.
			if (mViewState == GameCatalogState.Showing) {
				mGameThumbnailView.setVisibility(ImageView.VISIBLE);
				if (mFadeIn) {
					// Set the fade-in only for the thumbnail of the game itself.
					mGameThumbnailView.startAnimation(mGameThumbnailFadeInAnimation);
					mGameThumbnailView.setAnimation(mGameThumbnailFadeInAnimation);
					// startNow resets the animation's start time to the current moment, so the
					// fade begins from zero on this pass.
					mGameThumbnailFadeInAnimation.startNow();
				}
				mGameThumbnailView.invalidate();
			} else {
				mGameThumbnailView.setVisibility(ImageView.INVISIBLE);
			}

			// Each badge needs the Showing state: the locked button when the app is Locked, the
			// new icon when isNew is true, and the play button when the app is Available. For
			// example, a Locked, new app in the Showing state gets the locked button and the new
			// icon but no play button.
			showUnlockLayout(mGameView, mApp.getAvailability() == AppPresentation.Availability.Locked && mViewState == GameCatalogState.Showing, mFadeIn);
			showNewLayout(mGameView, mApp.isNew() && mViewState == GameCatalogState.Showing, mFadeIn);
			showPlayLayout(mGameView, mViewState == GameCatalogState.Showing && mApp.getAvailability() == AppPresentation.Availability.Available ? viewReady : false, mFadeIn);

		} 
	}

	private void restoreDefaultState() {
		Ln.v("reset view of game %s", mApp != null ? mApp.getName() : "<empty>");
		// start with the default animation state
		mFreeButtonFadeInAnimation.reset();
		mNewButtonFadeInAnimation.reset();
		mCategoryFadeInAnimation.reset();
		mGameThumbnailFadeInAnimation.reset();
		mGameThumbnailFadeOutAnimation.reset();

		mLoadingGameLayout.clearAnimation();
		mGameThumbnailView.clearAnimation();
		if (mPlayButton != null) {
			mPlayButton.clearAnimation();
		}
		mNewGameIcon.clearAnimation();
		if (mLockedButton != null) {
			mLockedButton.clearAnimation();
		}

		// Cancels any slide in progress, so a refresh always puts both panels back in their
		// resting positions.
		mGameCatalogContainer.clearAnimation();
		mGameCatalogFlipped.clearAnimation();

		// Hide images, text and buttons for a fresh start.	

		//If screen is normal in portrait mode... hide rear
		//If screen is normal in landscape mode... do nothing
		//If screen is large in portrait mode... hide rear
		//If screen is large in landscape mode... do nothing
		if ((Configuration.ORIENTATION_PORTRAIT == getResources().getConfiguration().orientation) &&
				(getScreenSize() != Configuration.SCREENLAYOUT_SIZE_XLARGE) &&
				(getScreenSize() != Configuration.SCREENLAYOUT_SIZE_SMALL)) {

			// Runs only in portrait when the masked size is neither xlarge nor small; for example,
			// a normal (2) or large (3) portrait screen hides the flipped panel, while landscape
			// leaves it as it was.
			mGameCatalogFlipped.setVisibility(RelativeLayout.INVISIBLE);			
		}	

		mGameCatalogContainer.setVisibility(RelativeLayout.VISIBLE);

		// Returns the card to its loading look: loading layout and text shown, thumbnail and
		// badges hidden, flipped play button shown.
		mLoadingGameLayout.setVisibility(RelativeLayout.VISIBLE);
		mGameThumbnailView.setVisibility(ImageView.INVISIBLE);
		if (mPlayButton != null) {
			mPlayButton.setVisibility(ImageView.INVISIBLE);
		}
		mLoadingTextView.setVisibility(TextView.VISIBLE);
		if (mLockedButton != null) {
			mLockedButton.setVisibility(ImageView.INVISIBLE);
		}
		mNewGameIcon.setVisibility(ImageView.INVISIBLE);

		if (mFlippedPlayButton != null) {
			mFlippedPlayButton.setVisibility(ImageView.VISIBLE);
		}

		//We are making sure that the model and view have identical flipped modes.
		if (mApp != null) {
			// The panels were just put back to the front side, so the model's flag is cleared to
			// match; every refresh therefore leaves the card unflipped.
			mApp.setFlippedMode(false);
		}	
	}

	private void showNewLayout(final View gameView, final boolean show, final boolean fadeIn) {
		Ln.v("showNewLayout: show: %b; fadeIn: %b", show, fadeIn);

		// Visibility is always applied, and the fade runs only when the icon is being shown with
		// fade-in on.
		mNewGameIcon.setVisibility(show ? (ImageView.VISIBLE) : ImageView.INVISIBLE);
		if (fadeIn && show) {
			mNewGameIcon.startAnimation(mNewButtonFadeInAnimation);
		}
	}

	private void showPlayLayout(final View gameView, final boolean show, final boolean fadeIn) {
		Ln.v("showPlayLayout: show: %b; fadeIn: %b", show, fadeIn);
		if (mPlayButton != null) {
			mPlayButton.setVisibility(show ? (ImageView.VISIBLE) : ImageView.INVISIBLE);
			if (fadeIn && show) {
				mPlayButton.startAnimation(mCategoryFadeInAnimation);
			}
		}
	}

	private void showUnlockLayout(final View gameView, final boolean show, final boolean fadeIn) {
		Ln.v("showUnlockLayout: show: %b; fadeIn: %b", show, fadeIn);
		if (mLockedButton != null) {
			mLockedButton.setVisibility(show ? (ImageView.VISIBLE) : ImageView.INVISIBLE);
			if (fadeIn && show) {
				mLockedButton.startAnimation(mUnlockButtonFadeInAnimation);
				// The listener is attached after the animation starts; when the fade ends, it sets
				// the locked button visible again.
				mUnlockButtonFadeInAnimation.setAnimationListener(new ShowLockItemsWhenEnd());
			}			
		}
	}

	private class ShowLockItemsWhenEnd implements Animation.AnimationListener {

		public void onAnimationEnd(Animation animation) {
			if (mLockedButton != null) {
				mLockedButton.setVisibility(ImageView.VISIBLE);							
			}
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	}	

	public AppPresentation getApp() {
		return mApp;
	}

	public GameCatalogState getViewState() {
		return mViewState;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mLifecycleListener != null) {
			mLifecycleListener.onDetachedFromWindow(this);
		}
	}

	/**
	 * Re-renders without fade-in animations; it does nothing until an app has been set.
	 */
	public void resetState() {
		if (mApp != null) {
			mFadeIn = false;
			refreshView();
		}
	}

	public void setApp(AppPresentation app) {
		mApp = app;
		refreshView();
	}

	public void setFadeIn(boolean fadeIn) {
		mFadeIn = fadeIn;
	}

	public void setLifecycleListener(LifecycleListener listener) {
		mLifecycleListener = listener;
	}

	public void setThumbnail(Bitmap bmp) {
		// The thumbnail is made visible even for a null bitmap, but the state becomes Loading
		// then, so the next refreshView hides it again. Calling this does not refresh the badges;
		// they change on the next setApp or resetState.
		mGameThumbnailView.setImageBitmap(bmp);
		mGameThumbnailView.setVisibility(VISIBLE);
		mGameThumbnailView.invalidate();
		mViewState = bmp == null ? GameCatalogState.Loading : GameCatalogState.Showing;
	}

	public static interface LifecycleListener {
		void onDetachedFromWindow(GameCatalogView gameCatalogView);
	}

	/**
	 * mApp must be set before this runs, since its flipped flag chooses the direction and is
	 * toggled at the end.
	 */
	public void swipeFlipMode(boolean forward) {

		//Ignore swipe if already animating swipe
		if (mInFlippedModeAnimation)
			return;

		// No flipping on xlarge screens or in landscape mode
		if (getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE ||
				Configuration.ORIENTATION_LANDSCAPE == this.getResources().getConfiguration().orientation) {
			return; 
		}

		// Forward slides the flipped panel in with mLeftToCenterAnimation while the front leaves
		// with mCenterToRightAnimation, or swaps those two when already flipped; backward does the
		// same with the right-side pair.
		if (forward) {
			if (!mApp.isInFlippedMode()) {
				mGameCatalogFlipped.startAnimation(mLeftToCenterAnimation);							
				mGameCatalogContainer.startAnimation(mCenterToRightAnimation);						
			} else {
				mGameCatalogFlipped.startAnimation(mCenterToRightAnimation);	
				mGameCatalogContainer.startAnimation(mLeftToCenterAnimation);			
			}
		} 
		else {
			if (!mApp.isInFlippedMode()) {
				mGameCatalogContainer.startAnimation(mCenterToLeftAnimation);	
				mGameCatalogFlipped.startAnimation(mRightToCenterAnimation);						
			} else {
				mGameCatalogFlipped.startAnimation(mCenterToLeftAnimation);							
				mGameCatalogContainer.startAnimation(mRightToCenterAnimation);			
			}
		}
		// The model flag changes only after the animations start, so the next swipe reads the new
		// side.
		mApp.setFlippedMode(!mApp.isInFlippedMode());
	}

	// handle gestures
	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {		
			// This only affects what the detector returns for ACTION_DOWN; the touch listener
			// still returns true, so the detector keeps receiving the move and up events it needs
			// to see a fling.
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				// Too much vertical drift rejects the fling before anything else is checked; the
				// release then counts as a click.
				if (AndroidUtils.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					return false;
				}

				Ln.v("onFling: X: %f->%f; Y: %f->%f",
						e1 == null ? -1 : e1.getX(), 
								e2 == null ? -1 : e2.getX(),
										e1 == null ? -1 : e1.getY(),
												e2 == null ? -1 : e2.getY());

				// A fling on a card still loading returns false, so the touch listener treats its
				// release as a click.
				if (mViewState == GameCatalogState.Loading) {
					return false;
				}		

				//We are making sure that both views are visible before swipe (in a case the previous animation was canceled).
				mGameCatalogContainer.setVisibility(RelativeLayout.VISIBLE);
				mGameCatalogFlipped.setVisibility(RelativeLayout.VISIBLE);

				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && AndroidUtils.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// flip view
					mController.onSwipe(GameCatalogView.this, false);
					return true;
				}

				// left to right swipe
				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && AndroidUtils.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// flip view
					mController.onSwipe(GameCatalogView.this, true);
					return true;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			Ln.v("onFling: return false");
			return false;
		}
	}
}
