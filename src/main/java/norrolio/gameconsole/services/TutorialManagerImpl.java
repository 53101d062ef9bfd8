/*
 * Shows a one-time tutorial inside a caller-supplied parent and logs start, end and abort events
 * to analytics. showTutorial loads the saved state, returns false if part 1 was already shown, and
 * otherwise saves it as shown before attaching the view. Next clicks, completion and back clicks
 * then drive the view, running the completed or canceled Runnable at the end. mIsTutorialShowing
 * gates both auto-flipping and reattachment.
 */
package norrolio.gameconsole.services;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import norrolio.common.services.analytics.IAnalytics;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.core.models.TutorialState;
import norrolio.gameconsole.core.repositories.TutorialStateRepo;
import norrolio.gameconsole.views.TutorialView;

public class TutorialManagerImpl implements TutorialManager, TutorialView.Listener {

    private static final int FLIP_MSG = 1;
	private static final int DEFAULT_SCREEN_INTERVAL = 10000;
	
	// UI stuff
	private final Context mContext;
	private final TutorialView mTutorialView;
    private boolean mIsTutorialShowing;
    IAnalyticsManager mAnalyticsManager;

    private TutorialState mState;
	
	// Auto-flip interval between tutorial screens, driven by a simple handler
	private int mFlipInterval = DEFAULT_SCREEN_INTERVAL;
	/**
	 * Runs on the main looper, so auto-flips touch the view on the UI thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			if (msg.what == FLIP_MSG) {
        		// handle auto-flipping of views
        		if (mIsTutorialShowing)
        			onNextClicked();
        	}
        }
    };

    private ActivityControlProvider mProvider;
    private Runnable mOnCompletedAction;

    private LaunchEvent mAnalyticsLauncheEvent;
    private Runnable mOnCanceledAction;
    private IAnalytics mAnalytics;

    @Inject
    public TutorialManagerImpl(Context context, TutorialView guidedTourView, IAnalytics analytics) {
        mContext = context;
        mTutorialView = guidedTourView;
        mAnalytics = analytics;
    }

    private void closeView() {
        mTutorialView.removeFromParent();
    }

    /**
     * Works on the mState that showTutorial set, so it must not run before getState has filled it.
     */
    private void persistState() {
        mState.setTutorialPart1Displayed(true);

        TutorialStateRepo repo = MoDi.getInjector(mContext).getInstance(TutorialStateRepo.class);
        repo.save(mState);
    }

    /**
     * Reads a fresh state from the repository on each call rather than returning mState.
     */
    public TutorialState getState() {
        TutorialStateRepo repo = MoDi.getInjector(mContext).getInstance(TutorialStateRepo.class);
        return repo.load();
    }

    @Override
    public boolean isShowing() {
        return mIsTutorialShowing;
    }

    /**
     * Detaches the view, then clears the flag through the cancel path, so any pending flip message
     * finds it false and stops.
     */
    public void onBackClicked() {
        closeView();
        onTutorialCanceled();
    }

    @Override
	public void onNextClicked() {
		if (mTutorialView == null)
			return;

		// show the next section
		mTutorialView.showNext();
		
		// notify the handler
		mHandler.removeMessages(FLIP_MSG);
		// Each call replaces any pending flip with one due mFlipInterval ms later (10000 by
		// default). The timer therefore starts only at the first next click, then repeats while
		// the tutorial is showing.
		Message msg = mHandler.obtainMessage(FLIP_MSG);
		mHandler.sendMessageDelayed(msg, mFlipInterval);
	}

    @Override
	public void onOrientationChanged(final ViewGroup parent) {
		if (mIsTutorialShowing) {
			// must reset views - first remove from parent, then add
			mTutorialView.removeFromParent();
			// remove then add the listener again
			mTutorialView.removeListener(this);
			mTutorialView.addListener(this);
			
			// need to inflate based on new orientation
			if (mTutorialView.getRootLayout() == null) {
				// Inflates only when the view has no root yet; an existing root is reused and
				// re-added to the new parent.
				View root = LayoutInflater.from(mContext).inflate(R.layout.guided_tour_award_dialog_wizard, null);
				mTutorialView.setRootLayout(root);
			}
			View rootLayout = mTutorialView.getRootLayout();
			parent.addView(rootLayout);
		}
	}

	public void onTutorialCanceled() {
	    mIsTutorialShowing = false;
        mAnalytics.logAnalytics("tutorial/1/" + mAnalyticsLauncheEvent +"/abort");
	    
	    if (mOnCanceledAction != null)
	        mOnCanceledAction.run();
    }

    @Override
	public void onWizardCompleted() {
		// close ourselves
        Ln.v("wizard completed - closing guided tour");
        // Clears the flag before the view is removed and the action runs, so a queued flip does
        // nothing.
        mIsTutorialShowing = false;
        mAnalytics.logAnalytics("tutorial/1/" + mAnalyticsLauncheEvent + "/end");
        
		closeView();
		
		if (mOnCompletedAction != null)
            mOnCompletedAction.run();
	}

	@Override
	public void setOnCanceledAction(Runnable action) {
	    mOnCanceledAction = action;
	}
	
    @Override
    public void setOnCompletedAction(Runnable action) {
        mOnCompletedAction = action;
    }

    @Override
    public boolean showTutorial(ViewGroup parent, LaunchEvent launchEvent) {
        mState = getState();
        if (mState.wasTutorialPart1Displayed())
            return false;

        // Saves the state as shown before the view is attached, so the tutorial will not appear
        // again even if it is canceled.
        persistState();

        mIsTutorialShowing = true;
        // This does the attach, and it needs mIsTutorialShowing already true or it does nothing.
        onOrientationChanged(parent);

        // Without an event, the previous value is kept (null at first), and the end and abort
        // paths concatenate it as "null".
        if (launchEvent != null) {
            mAnalyticsLauncheEvent = launchEvent;
            mAnalytics.logAnalytics("tutorial/1/" + launchEvent + "/start");
        }
        return true;
    }
}
