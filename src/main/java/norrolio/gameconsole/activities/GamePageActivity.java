/*
 * Builds a game page from controllers, views and an awards manager taken from the MoDi injector.
 * onCreate inflates the layout, gives its content root to three views and reads the launch intent.
 * It then wires views and the activity into the controllers before their onCreate gets a bundle
 * holding the game package name, launch event and intent action. Lifecycle callbacks fan out to
 * the controllers. Resume polls for awards, adds sync-view listeners and may start a user data
 * sync; pause blocks the UserDataUp sync category and removes those listeners.
 */
package norrolio.gameconsole.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.sync.SyncAdapterProvider;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.GamePageControllerImpl;
import norrolio.gameconsole.controllers.impl.GamePageMissionWallControllerImpl;
import norrolio.gameconsole.controllers.impl.PersonalBarControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;
import norrolio.gameconsole.views.impl.Catalog;

public class GamePageActivity extends BaseActivity {
	
	/**
	 * Key under which the intent action goes into the controller creation bundle.
	 */
	public static final String BUNDLED_ACTION_KEY = "action";
	
	/**
	 * Read from the launch intent and cleared at the end of every onResume, so only the first
	 * resume after an intent sees it in the sync check.
	 */
	private String mLaunchEvent;
    
    /**
     * Taken from the intent extra when present, otherwise this app's own package name.
     */
    private String mGamePackageName;
    
    private String mIntentAction;
    
    private GamePageControllerImpl mGamePageController;
    
    private GamePageMissionWallControllerImpl mMissionWallController;
    
    private PersonalBarControllerImpl mPersonalBarController;
    
    private CatalogController mCatalogController;
    
    /**
     * Besides pause, resume and orientation calls, this controller only gets a view and an owner
     * activity here; no onCreate call is made on it.
     */
    private UserDataSyncController mUserDayaSyncController;
    
    private IGamePageView mGamePageView;
    
    private IMissionWallView mMissionWallView;
    
    private IPersonalBarView mPersonalBarView;
    
    private IAwardsManager mAwardsManager;
    
    private IUserDataSyncView mUserDataSyncView;
    
    /**
     * Reads fields that handleLaunchIntent fills, so it has to run after it. The result replaces
     * savedInstanceState as the argument to the controllers' onCreate.
     */
    private Bundle buildCreationArgs() {
    	final Bundle pkgBundle = getControllersCreationBundle(mGamePackageName);
    	
    	pkgBundle.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", mLaunchEvent);
    	pkgBundle.putString(BUNDLED_ACTION_KEY, mIntentAction);
    	
    	return pkgBundle;
    }

    /**
     * Views and the activity control provider are attached before each controller's onCreate so
     * that onCreate can already reach its view, and close the page when its game is unknown.
     */
    private void configureControllers(final Bundle savedInstanceState) {
        mMissionWallController.setView(mMissionWallView);
        mUserDayaSyncController.setView(mUserDataSyncView);
        mGamePageController.setView(mGamePageView);
        mPersonalBarController.setView(mPersonalBarView);
        
        mUserDayaSyncController.setOwnerActivity(this);
        mCatalogController.setActivityControlProvider(this);
        
        mGamePageController.setActivityControlProvider(this);
        mMissionWallController.setActivityControlProvider(this);
        mPersonalBarController.setActivityControlProvider(this);
        
        // The argument here is the creation bundle from buildCreationArgs, not the saved state, so
        // controllers find the package name, launch event and action in it.
        mGamePageController.onCreate(savedInstanceState);
        mMissionWallController.onCreate(savedInstanceState);
        mPersonalBarController.onCreate(savedInstanceState);
        
        // Mission wall launches are routed to the game page controller, so both pages share one
        // launch path.
        mMissionWallController.setAppLaunchProvider(new IAppLaunchProvider() {

			@Override
			public void launchApp(Application app) {
				mGamePageController.launchApp(app);			
			}
        });
    }
    
    /**
     * Each controller writes the same package name into the bundle through its own static setter,
     * so either can read it back in onCreate.
     */
    private static final Bundle getControllersCreationBundle(String gamePackageName) {
    	final Bundle pkgBundle = new Bundle();
    	
    	 GamePageControllerImpl.setBundlePackageName(pkgBundle, gamePackageName);
         GamePageMissionWallControllerImpl.setBundlePackageName(pkgBundle, gamePackageName);
    	
    	return pkgBundle;
    }

    /**
     * From onNewIntent only these fields change; the creation bundle is not rebuilt and the
     * controllers are not re-created, so a new launch event only affects the next onResume sync
     * check.
     */
    private void handleLaunchIntent(final Intent intent) {
        mLaunchEvent = intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY");
        mIntentAction = intent.getAction();

        // Without the extra, e.g. when the page is opened for the host game itself, the app's own
        // package name is used.
        if (intent.hasExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY")) {
            mGamePackageName = intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY");
        } else {
            mGamePackageName = getPackageName();
        }

        if (Ln.isVerboseEnabled()) {
            Ln.v("Got package name: %s", mGamePackageName);
        }
    }
    
    /**
     * Runs on create and on every configuration change. Each call inflates a fresh layout and
     * hands its content root to the three views again.
     */
    private void initLayout() {
    	//Setup new content layout
     	setContentView(R.layout.game_page);
     	
     	//Locaate the root layout of all views, and pass it to all views...
     	final View root = this.findViewById(android.R.id.content);
     	
        mGamePageView.setRootLayout(root);
        mMissionWallView.setRootLayout(root);
        mPersonalBarView.setRootLayout(root);
    }
    
    private void instansiateControllers(final MoDi injector) {
    	mGamePageController = injector.getInstance(GamePageControllerImpl.class);
    	mMissionWallController = injector.getInstance(GamePageMissionWallControllerImpl.class);
    	mPersonalBarController = injector.getInstance(PersonalBarControllerImpl.class);
    	mCatalogController = injector.getInstance(CatalogController.class);
    	mUserDayaSyncController = injector.getInstance(UserDataSyncController.class);
    }
    
    private void instansiateManagers(final MoDi injector) {
    	mAwardsManager = injector.getInstance(IAwardsManager.class);
    }
    
    private void instansiateViews(final MoDi injector) {
    	mGamePageView = injector.getInstance(IGamePageView.class);
    	mMissionWallView = injector.getInstance(IMissionWallView.class);
    	mPersonalBarView = injector.getInstance(IPersonalBarView.class);
    	mUserDataSyncView = injector.getInstance(IUserDataSyncView.class);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
    	
    	super.onCreate(savedInstanceState);
    	
    	// Controllers, views and the manager all come from this one injector tied to the activity.
    	final MoDi injector = MoDi.getInjector(this);
    	
    	instansiateControllers(injector);
    	
    	instansiateViews(injector);
    	
    	instansiateManagers(injector);
    	
    	// The layout must exist before configureControllers so that views already have their root
    	// when controllers run onCreate.
    	initLayout();
    	
    	// Must come before buildCreationArgs, which copies the fields set here.
    	handleLaunchIntent(getIntent());
    	
        final Bundle controllersCreationBundle = buildCreationArgs();
        
        configureControllers(controllersCreationBundle);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	// The layout is re-inflated for the new configuration, so controllers must re-bind to the
    	// new view tree next.
    	initLayout();
    	
    	//Now inform to all controllers and view about the new configuration
    	onOrientationChanged();
    }
    
    /**
     * Also called on every onResume, so views are refreshed whenever the page returns.
     */
    private void onOrientationChanged() {
      	//Now inform to all controllers and view about the new configuration
        mMissionWallController.onOrientationChanged();
        mGamePageController.onOrientationChanged();
        mPersonalBarController.onOrientationChanged();
        mUserDayaSyncController.onOrientationChanged();
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        mMissionWallController.onDestroy();
        mGamePageController.onDestroy();
        mPersonalBarController.onDestroy();
        mCatalogController.onDestroy();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {

    	handleLaunchIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        
        //Disallow syncing while pause
        DalrodexSdk.getSyncService().disallowSyncOf(SyncAdapterProvider.SyncAdapterCategory.UserDataUp);
        
    	mMissionWallController.onPause();
        mGamePageController.onPause();
        mPersonalBarController.onPause();
        mUserDayaSyncController.onPause();
        
        // Listeners come off after the controllers pause, so sync-view events stop reaching the
        // mission wall and personal bar while the page is hidden.
        unregisterViewListeners();
    }
    
    private void pollForAwards() {
    	
    	// The first callback runs when awards are found, the second when there are none.
    	// runOnUiThread keeps the dialog start on the UI thread whichever thread the manager uses
    	// for the callback.
    	mAwardsManager.pollForAwards(new Runnable() {
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						final Bundle launchDialogParams = new Bundle();
						launchDialogParams.putString("LaunchReason", "PollAwards");						
						startLocalActivityForResult(GameDialogActivity.class, new ActivityControlProvider.ActivityResultCallback() {
							
							@Override
							public void onResult(final int resultCode, final Bundle data) {
								// More missions opens the Catalog with its mission wall open,
								// return-to-game finishes this page, more games shows the catalog
								// filtered to promoted games with a menu launch event. Any other
								// code does nothing.
								switch (resultCode) {
							
								case GameDialogActivity.RESULT_MORE_MISSIONS_IN_OTHER_GAMES: {
									final Bundle missionWallParams = new Bundle();
									missionWallParams.putBoolean("openMissionWall", true);
									startLocalActivity(Catalog.class, missionWallParams);
								}
									break;
							
								case GameDialogActivity.RESULT_RETURN_TO_GAME:
									finish();
									break;
									
								case GameDialogActivity.RESULT_MORE_GAMES: {
							        final Bundle bundle = new Bundle();
							        bundle.putString("bundledCategoryExtra", CatalogController.CatalogFilterMode.PROMOTED_GAMES.toString());
							        bundle.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_gotoMenuMoreGames");
							        DalrodexSdk.showCatalog(GamePageActivity.this, bundle);
								}
									break;
									
								default:
									break;
								}
								
							}
						}, launchDialogParams);
						
					}
				});
				
			}
		}, new Runnable() {
			
			@Override
			public void run() {
				Ln.d("No awards");
			}
		});
		
    }

    @Override
    public void onResume() {
    	super.onResume();
        
        onOrientationChanged();
    	
        mMissionWallController.onResume();
        mGamePageController.onResume();
        mPersonalBarController.onResume();
        mUserDayaSyncController.onResume();
        
        pollForAwards();
        
        registerViewListeners();
        
        // Sync runs only when all three hold. For example, the first resume after onCreate is
        // skipped because mCreatedForTheFirstTime is still true. A later resume with no
        // mission-page launch event and sLastActivity null triggers a sync.
        if( !"launchEvent_gameMissionPage".equals(mLaunchEvent) && sLastActivity == null && !mCreatedForTheFirstTime ) {
        	mUserDayaSyncController.triggerSync();
        }
        
    	// Reset so later resumes judge sync only on fresh state; this is also what makes
    	// mLaunchEvent count just once.
    	sLastActivity = null;
    	mCreatedForTheFirstTime = false;
    	mLaunchEvent = null;
    }

	private void unregisterViewListeners() {
		mUserDataSyncView.removeListener(mMissionWallController);
        mUserDataSyncView.removeListener(mPersonalBarController);
	}

	/**
	 * Paired with unregisterViewListeners in onPause, so each controller is added once per resume
	 * and removed once per pause.
	 */
	private void registerViewListeners() {
		mUserDataSyncView.addListener(mMissionWallController);
        mUserDataSyncView.addListener(mPersonalBarController);
	}

}
