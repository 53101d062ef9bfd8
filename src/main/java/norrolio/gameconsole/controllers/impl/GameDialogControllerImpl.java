/*
 * Runs one activity that shows either a queue of award dialogs (level-up and mission-completed) or
 * a go-to-menu dialog, chosen by the "DialogType" string in the creation bundle. The host calls
 * setView and setActivityControlProvider, then onCreate, then initializeGameDialog, and forwards
 * later lifecycle calls, which go to whichever sub-controller is held in mActiveController. Award
 * messages are polled one at a time, and each Next click inflates the next message's layout into
 * the shared GameDialogView. Closing an award dialog from the tutorial may show the tutorial
 * overlay before switching to the go-to-menu dialog, whose result closes the activity with a
 * matching result code.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.Queue;

import norrolio.common.DalrodexSdk;
import norrolio.common.components.mailslot.MailslotMessage;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.controllers.AwardDialogController;
import norrolio.gameconsole.controllers.Controller;
import norrolio.gameconsole.controllers.GameDialogController;
import norrolio.gameconsole.controllers.GoToMenuDialogController;
import norrolio.gameconsole.controllers.LevelUpDialogController;
import norrolio.gameconsole.controllers.MissionCompletedDialogController;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.TutorialManager;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.GameDialogView;
import norrolio.gameconsole.views.GoToMenuDialogView;
import norrolio.gameconsole.views.LevelUpDialogView;
import norrolio.gameconsole.views.MissionCompletedDialogView;

public class GameDialogControllerImpl implements GameDialogController {
	/**
	 * Records which layout is inflated: onKeyDown routes the back key by it, and
	 * onOrientationChanged re-inflates the matching layout.
	 */
	private static enum CurrentDialogType {
		Mission_completed,
		Level_up,
		GoTo_menu
	}

	/**
	 * Sub-controller that receives forwarded lifecycle calls. It is null before the first dialog
	 * and while the tutorial overlay is shown, so the activity lifecycle methods check it for
	 * null.
	 */
	private Controller mActiveController;
	private ActivityControlProvider mActivityControlProvder;
	private final IAwardsManager mAwardsManager;
	/**
	 * Filled once by initializeAwardDialog and drained by nextAwardDialog; poll removes each
	 * message, so every award is shown at most once.
	 */
	private Queue<MailslotMessage> mAwardsMessageQueue;
	/**
	 * The creation bundle, passed on to each sub-controller's onCreate and read for the
	 * "AfterTutorial" flag.
	 */
	private Bundle mCreationsArgs;
	private CurrentDialogType mCurrentDialogType;
	private String mDialogTypeToInitialize;
	private final Context mContext;
	/**
	 * Set when the go-to-menu dialog follows the tutorial. In standalone mode it selects the
	 * smaller layout, and it is cleared when that dialog closes.
	 */
	private boolean mGoToMenuFromTutorial;
	private GameDialogView mView;
	private final MissionCompletedDialogController mMissionCompletedDialogController;
	private final MissionCompletedDialogView mMissionCompletedDialogView;
	private final LevelUpDialogController mLevelUpDialogController;
	private final LevelUpDialogView mLevelUpDialogView;
	private final GoToMenuDialogController mGotoMenuDialogController;
	private final GoToMenuDialogView mGotoMenuDialogView;
	private final TutorialManager mTutorialManager;
	private String mLaunchReason;

	/**
	 * The Next button on either award dialog advances to the next queued message.
	 */
	private AwardDialogController.NextButtonClickListener mAwardDialogNextListener = new AwardDialogController.NextButtonClickListener() {
		@Override
		public void onClick() {
			nextAwardDialog();
		}
	};

	/**
	 * Tears down the current award controller and continues only when the close came from the
	 * tutorial. If tutorial part 1 has not been shown, it shows that part over the whole window
	 * and defers the go-to-menu dialog until the tutorial completes or is canceled; otherwise it
	 * opens go-to-menu at once.
	 */
	private AwardDialogController.OnCloseListenener mAwardDialogCloseListener = new AwardDialogController.OnCloseListenener() {
		@Override
		public void onClose(boolean fromTutorial) {
			mActiveController.onPause();
			mActiveController.onDestroy();
			if (fromTutorial){
				Runnable goToMenuRunnable = new Runnable() {
							@Override
							public void run() {
								Ln.d("starting goto menu after tutorial");
								mGoToMenuFromTutorial = true;
								initializeGoToMenuDialog();
							}
				};
				if (!mTutorialManager.getState().wasTutorialPart1Displayed()) {
					// Clears the dialog content so the tutorial is drawn over an empty container.
					mView.setContainedLayout(null);
					ViewGroup topMostLayout = getTopMostViewGroup();
					mTutorialManager.showTutorial(topMostLayout, TutorialManager.LaunchEvent.AwardDialog);
					mTutorialManager.setOnCompletedAction(goToMenuRunnable);
					mTutorialManager.setOnCanceledAction(goToMenuRunnable);
					// Nulled so the lifecycle methods do not forward calls to the already
					// destroyed award controller while the tutorial runs.
					mActiveController = null;
				}else{
					initializeGoToMenuDialog();
				}
			}
		}
	};
	private ActivityControlProvider.Listener mControlProviderListener = new ActivityControlProvider.Listener() {

		public boolean onCreateContextMenu(ContextMenu contextMenu, View v, ContextMenu.ContextMenuInfo menuInfo, MenuInflater menuInflater) {
			return false;
		}

		public boolean onContextItemSelected(MenuItem menuItem) {
			return false;
		}

		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			AndroidRemoteLoggerAspect.aspectOf().adviceOnActivityResult(requestCode, resultCode, data);
		}

		// Consumes every back key press, even when no dialog type is set yet, and hands it to the
		// visible dialog's view so the activity does not handle it.
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean eventHandled = false;
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (mCurrentDialogType == CurrentDialogType.GoTo_menu) {
					mGotoMenuDialogView.notifyBackKey();
				} else if (mCurrentDialogType == CurrentDialogType.Mission_completed) {
					mMissionCompletedDialogView.notifyBackKey();
				} else if (mCurrentDialogType == CurrentDialogType.Level_up) {
					mLevelUpDialogView.notifyBackKey();
				}
				eventHandled = true;
			}
			return eventHandled;
		}
	};
	/**
	 * Maps the go-to-menu result to an activity result code. Any other result closes the activity
	 * without one.
	 */
	private GoToMenuDialogController.OnCloseListener mGoToMenuDialogCloseButtonListener = new GoToMenuDialogController.OnCloseListener() {
		public void onClose(GoToMenuDialogController.Result result) {
			Ln.d("Closing GoTo Menu with result: %s, mGoToMenuFromTutorial=%b", result, mGoToMenuFromTutorial);
			mGoToMenuFromTutorial = false;
            switch (result) {
                case MoreGames :
					mActivityControlProvder.closeActivity(GameDialogActivity.RESULT_MORE_GAMES, null);
					return;

                case MoreMissions :
					mActivityControlProvder.closeActivity(GameDialogActivity.RESULT_MORE_MISSIONS,null);
					return;

                case MoreMissionsInOtherGames :
					mActivityControlProvder.closeActivity(GameDialogActivity.RESULT_MORE_MISSIONS_IN_OTHER_GAMES,null);
					return;

                case ReturnToGame :
					mActivityControlProvder.closeActivity(GameDialogActivity.RESULT_RETURN_TO_GAME,null);
					return;

                default:
                	mActivityControlProvder.closeActivity();
                	return;
            }
		}
	};
	private boolean mFirstTimeResuming = true;

	/**
	 * The sub-controllers and views are injected once and reused; switching dialogs only
	 * re-inflates a layout and rebinds the view.
	 */
	@Inject
	public GameDialogControllerImpl(Context context, IAwardsManager awardsManager, MissionCompletedDialogView missionCompletedDialogView, MissionCompletedDialogController missionCompletedDialogController, LevelUpDialogView levelUpDialogView, LevelUpDialogController levelUpController,
			GoToMenuDialogView goToMenuView, GoToMenuDialogController goToMenuDialogController,TutorialManager tutorialManager) {
		mContext = context;
		mAwardsManager = awardsManager;
		mLevelUpDialogController = levelUpController;
		mLevelUpDialogView = levelUpDialogView;
		mMissionCompletedDialogController = missionCompletedDialogController;
		mMissionCompletedDialogView = missionCompletedDialogView;
		mGotoMenuDialogController = goToMenuDialogController;
		mGotoMenuDialogView = goToMenuView;
		mTutorialManager = tutorialManager;
	}

	/**
	 * Walks up the parents from the dialog's root until a parent is missing or is not a ViewGroup,
	 * so the tutorial overlay covers the whole window hierarchy rather than just the dialog.
	 * Requires setView to have been called.
	 */
	private ViewGroup getTopMostViewGroup() {
		ViewGroup topMostLayout = (ViewGroup)mView.getRootLayout();
		while (topMostLayout.getParent() != null && topMostLayout.getParent() instanceof ViewGroup) {
			topMostLayout = (ViewGroup)topMostLayout.getParent();
		}
		return topMostLayout;
	}

	private void initGoToMenuLayout() {
		int layoutId;

		// For example, a standalone SDK arriving from the tutorial gets goto_menu_mini; if either
		// condition is false it gets goto_menu.
		if (DalrodexSdk.isStandalone(mContext) && mGoToMenuFromTutorial)
		{
			layoutId = R.layout.goto_menu_mini;
		} else {
			layoutId = R.layout.goto_menu;
		}

		LayoutInflater inflater = LayoutInflater.from(mContext);
		// Inflated with a null parent; setContainedLayout then makes the shared GameDialogView its
		// container.
		View gameOverDialogContainer = inflater.inflate(layoutId, null);
		mView.setContainedLayout(gameOverDialogContainer);
		mGotoMenuDialogView.setRootLayout(gameOverDialogContainer);
		mGotoMenuDialogController.setView(mGotoMenuDialogView);
	}

	private void initLevelUpLayout() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View levelUpDialogContainer = inflater.inflate(R.layout.award_dialog_level_up, null);
		mView.setContainedLayout(levelUpDialogContainer);
		mLevelUpDialogView.setRootLayout(levelUpDialogContainer);
		mLevelUpDialogController.setView(mLevelUpDialogView);
	}

	private void initMissionCompletedLayout() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View missionCompletedDialogContainer = inflater.inflate(R.layout.award_dialog_mission_completed, null);
		mView.setContainedLayout(missionCompletedDialogContainer);
		mMissionCompletedDialogView.setRootLayout(missionCompletedDialogContainer);
		mMissionCompletedDialogController.setView(mMissionCompletedDialogView);
	}

	private void initializeAwardDialog() {
		// Must run before nextAwardDialog, which polls this queue without a null check.
		mAwardsMessageQueue = mAwardsManager.getPolledAwards();

		mMissionCompletedDialogController.setNextKeyClickListener(mAwardDialogNextListener);
		mMissionCompletedDialogController.setOnCloseListener(mAwardDialogCloseListener);
		mLevelUpDialogController.setNextKeyClickListener(mAwardDialogNextListener);
		mLevelUpDialogController.setOnCloseListener(mAwardDialogCloseListener);
		nextAwardDialog();
	}

	private void initializeGoToMenuDialog() {
		// The bundle flag can only turn tutorial mode on; the close-from-tutorial path also sets
		// it directly.
		if (mCreationsArgs.getBoolean("AfterTutorial")) {
			mGoToMenuFromTutorial = true;
		}

		if (Ln.isDebugEnabled()) {	
			Ln.d("initializeGoToMenuDialog() mGoToMenuFromTutorial=%b", mGoToMenuFromTutorial);
		}

		mActiveController = mGotoMenuDialogController;
		mCurrentDialogType = CurrentDialogType.GoTo_menu;
		// Calls onCreate before the layout is inflated, and onResume only after the view and the
		// close listener are bound.
		mActiveController.onCreate(mCreationsArgs);
		initGoToMenuLayout();
		mGotoMenuDialogController.setOnCloseListener(mGoToMenuDialogCloseButtonListener);
		mActiveController.onResume();
	}

	private void initializeLevelUpDialog(LevelUpMessage message) {
		if (Ln.isDebugEnabled()) {
			Ln.d("initializeLevelUpDialog()");
		}
		// The order matters: onCreate, then the layout binds the view, then content is set on that
		// view, then onResume.
		mActiveController = mLevelUpDialogController;
		mActiveController.onCreate(mCreationsArgs);
		mCurrentDialogType = CurrentDialogType.Level_up;
		initLevelUpLayout();
		mLevelUpDialogController.setDialogContent(message);
		mActiveController.onResume();
	}

	private void initializeMissionCompletedDialog(MissionCompletedMessage message) {
		if (Ln.isDebugEnabled()) {
			Ln.d("initializeMissionCompletedDialog()");
		}
		mActiveController = mMissionCompletedDialogController;
		mActiveController.onCreate(mCreationsArgs);
		mCurrentDialogType = CurrentDialogType.Mission_completed;
		initMissionCompletedLayout();
		mMissionCompletedDialogController.setDialogContent(message);
		mActiveController.onResume();
	}

	/**
	 * For example, with a queue of [LevelUp, MissionCompleted], the first call shows level-up,
	 * Next shows mission-completed, and a third Next polls null and tells the mission-completed
	 * controller there are no more messages. Messages of any other type are polled and ignored,
	 * and the current dialog stays as it is.
	 */
	private void nextAwardDialog() {
		MailslotMessage message = mAwardsMessageQueue.poll();
		if (Ln.isDebugEnabled()) {
			Ln.d("Next Award message is: %s", message != null ? message.getClass().getSimpleName() : "null");
		}
		if (message == null) {
			// Reached when the queue is empty before any award was shown. The mission-completed
			// controller, given its view for the close listener's onPause, is used as a fallback
			// so notifyNoMoreMessages has a target, and the launch reason is logged for diagnosis.
			if (mActiveController == null) {
				mActiveController = mMissionCompletedDialogController;
				mMissionCompletedDialogController.setView(mMissionCompletedDialogView);
				Ln.e("mActiveController is null! Launch reason for game dialog: %s", mLaunchReason);
			}
			// Only the active controller is notified; any state other than level-up falls through
			// to mission-completed.
			if (mActiveController == mLevelUpDialogController) {
				mLevelUpDialogController.notifyNoMoreMessages();
			} else {
				mMissionCompletedDialogController.notifyNoMoreMessages();
			}
		} else if (message instanceof LevelUpMessage) {
			initializeLevelUpDialog((LevelUpMessage) message);
		} else if (message instanceof MissionCompletedMessage) {
			initializeMissionCompletedDialog((MissionCompletedMessage) message);
		}
	}

	/**
	 * Must follow onCreate and setView. An unknown DialogType fails fast with an
	 * IllegalStateException.
	 */
	public void initializeGameDialog() {
		if ("AwardDialog".equals(mDialogTypeToInitialize)) {
			initializeAwardDialog();
		} else if ("GoToMenu".equals(mDialogTypeToInitialize)) {
			initializeGoToMenuDialog();
		} else {
			throw new IllegalStateException("Invalid dialog type given: " + mDialogTypeToInitialize);
		}
	}

	public void onCreate(Bundle bundle) {
		// A missing DialogType defaults to the award dialog. LaunchReason is kept only for the
		// error log in nextAwardDialog.
		mDialogTypeToInitialize = bundle.getString("DialogType");
		mLaunchReason = bundle.getString("LaunchReason");
		if(mDialogTypeToInitialize == null)
		{
			mDialogTypeToInitialize = "AwardDialog";
			Ln.i("mDialogTypeToInitialize is null. Setting to default (AWARD_DIALOG)");
		}

		mCreationsArgs = bundle;
		if (Ln.isDebugEnabled()) {
			if (Ln.isDebugEnabled())
			{	
				Ln.d("%s onCreate selected dialog: %s", getClass().getSimpleName(), mDialogTypeToInitialize);
			}
		}
	}

	public void onDestroy() {
		if (Ln.isDebugEnabled()){	
			Ln.d("%s onDestroy activeController: %s", getClass().getSimpleName(),
					mActiveController != null ? mActiveController.getClass().getSimpleName() : mActiveController);
		}
		if (mActiveController != null) {
			mActiveController.onDestroy();
		}
	}

	/**
	 * Re-inflates the current dialog's layout for the new configuration and then lets its
	 * controller repopulate it. The tutorial is laid out again against the topmost view group even
	 * when no dialog is active.
	 */
	public void onOrientationChanged() {
		if (mActiveController != null) {
			if (mCurrentDialogType == CurrentDialogType.Mission_completed) {
				initMissionCompletedLayout();
			} else if (mCurrentDialogType == CurrentDialogType.Level_up) {
				initLevelUpLayout();
			} else if (mCurrentDialogType == CurrentDialogType.GoTo_menu) {
				initGoToMenuLayout();
			}
			mActiveController.onOrientationChanged();
		}

		ViewGroup topMostViewGroup = getTopMostViewGroup();
		mTutorialManager.onOrientationChanged(topMostViewGroup);
	}

	public void onPause() {
		if (Ln.isDebugEnabled()){	
			Ln.d("%s onPause activeController: %s", getClass().getSimpleName(), mActiveController != null ? mActiveController.getClass().getSimpleName() : mActiveController);
		}
		if (mActiveController != null) {
			mActiveController.onPause();
		}
	}

	public void onResume() {
		// The first call is skipped because each initialize method already resumes its new
		// sub-controller; later calls are forwarded.
		if (!mFirstTimeResuming) {
			if (Ln.isDebugEnabled()){	
				Ln.d("%s onResume activeController: %s", getClass().getSimpleName(),
						mActiveController != null ? mActiveController.getClass().getSimpleName() : mActiveController);
			}
			if (mActiveController != null) { // in case onResume is called with no dialogs in queue
				mActiveController.onResume();
			}
		} else {
			mFirstTimeResuming = false; // avoid onResume at the beginning
		}
	}

	/**
	 * Registers the back-key and activity-result listener and shares the provider with all three
	 * sub-controllers. It must run before a go-to-menu result arrives, since that close listener
	 * uses the provider.
	 */
	public void setActivityControlProvider(ActivityControlProvider provider) {
		mActivityControlProvder = provider;
		mActivityControlProvder.addListener(mControlProviderListener);
		mMissionCompletedDialogController.setActivityControlProvider(provider);
		mLevelUpDialogController.setActivityControlProvider(provider);
		mGotoMenuDialogController.setActivityControlProvider(provider);
	}

	/**
	 * Only the two award controllers receive the social network.
	 */
	public void setSocialNetwork(FacebookSocialNetwork facebookSocialNetwork) {
		mLevelUpDialogController.setSocialNetwork(facebookSocialNetwork);
		mMissionCompletedDialogController.setSocialNetwork(facebookSocialNetwork);
	}

	public void setView(GameDialogView view) {
		mView = view;
	}
}
