/*
 * Activity that hosts the game dialog: it gets a Facebook social network object, a
 * GameDialogController and a GameDialogView from the injector, inflates the game_dialog layout and
 * hands its root view to the view object. Lifecycle calls go first to the base class, then to the
 * social network and, for pause, resume and destroy, to the controller as well. The controller is
 * configured with the launch Intent's extras and gets this activity as its control provider.
 */
package norrolio.gameconsole.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.MoDi;

import norrolio.gameconsole.controllers.GameDialogController;
import norrolio.gameconsole.social.FacebookSocialNetwork;
import norrolio.gameconsole.views.GameDialogView;

public class GameDialogActivity extends BaseActivity {

	public static final int RESULT_RETURN_TO_GAME = 57346;
	public static final int RESULT_MORE_GAMES = 57347;
	public static final int RESULT_MORE_MISSIONS = 57600;
	public static final int RESULT_MORE_MISSIONS_IN_OTHER_GAMES = 57601;

	public static final String DIALOG_LAUNCH_REASON = "LaunchReason";
	public static final String AWARD_DIALOG = "AwardDialog";
	public static final String POLL_AWARDS = "PollAwards";
	public static final String GOTO_MENU_DIALOG = "GoToMenu";

	public static final String AFTER_TUTORIAL_BUNDLED_EXTRA = "AfterTutorial";
	public static final String DIALOG_TYPE_BUNDLED_EXTRA = "DialogType";
	public static final String SHOW_AWARD_DIALOG = "ShowAwardDialog";

	private GameDialogView mView;
	private GameDialogController mController;

	private FacebookSocialNetwork mSocialNetwork;
	private ViewGroup mRootLayout;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);

		MoDi injector = MoDi.getInjector(this);
		mSocialNetwork = injector.getInstance(FacebookSocialNetwork.class);
		// Created before the controller so that configureControllers can hand it over.
		mSocialNetwork.onCreate(bundle, this);

		instansiateControllers(injector);
		// The view must exist before initLayout, which sets its root.
		instansiateViews(injector);

		initLayout();
		configureControllers(buildCreationArgs());
	}

	private void initLayout() {
		setContentView(R.layout.game_dialog);
		mRootLayout = (ViewGroup) findViewById(android.R.id.content);
		// The first child of the content frame is the root of game_dialog, the layout just set.
		mView.setRootLayout(mRootLayout.getChildAt(0));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Setting the layout again gives the view a fresh root before the controller is told about
		// the new orientation.
		initLayout();
		mController.onOrientationChanged();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mSocialNetwork.onDestroy();
		mController.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mSocialNetwork.onPause();
		mController.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mSocialNetwork.onResume();
		mController.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mSocialNetwork.onSaveInstanceState(outState);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		mSocialNetwork.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mSocialNetwork.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The social network sees every result, including ones BaseActivity has already passed to
		// a callback or to listeners.
		mSocialNetwork.onActivityResult(requestCode, resultCode, data);
	}

	private Bundle buildCreationArgs()
	{
		Intent intent = getIntent();
		Bundle arguments = new Bundle();

		// With no extras the controller gets an empty bundle rather than null.
		if (intent.getExtras() != null)
			arguments.putAll(intent.getExtras());

		return arguments;
	}

	private void configureControllers(Bundle gameDialogCreationArgs)
	{
		mController.onCreate(gameDialogCreationArgs);
		mController.setView(mView);
		// The control provider and social network are attached only after initializeGameDialog
		// returns.
		mController.initializeGameDialog();
		mController.setActivityControlProvider(this);
		mController.setSocialNetwork(mSocialNetwork);
	}

	private void instansiateControllers(MoDi injector)
	{
		mController = injector.getInstance(GameDialogController.class);
	}

	private void instansiateViews(MoDi injector)
	{
		mView = injector.getInstance(GameDialogView.class);
	}

}
