/*
 * Runs the catalog screen of the game console: a grid of games, a top toolbar that switches
 * between promoted games, the user's games and online games by category, and a five-tab carousel
 * for picking a category. onCreate builds the layout, pulls controllers, views and managers from
 * the MoDi injector, reads the launch intent and wires the controllers to their views. onResume
 * registers view listeners, polls for awards and picks a sync path; onPause removes the same
 * listeners. A configuration change rebuilds the layout in place and keeps the selected category
 * and toolbar state. Each lifecycle override builds an AspectJ join point from a static part made
 * in the static initializer and passes it to ActivityAspect advice, mostly in a finally block.
 */
package norrolio.gameconsole.views.impl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.dalrodex.lifecycle.ActivityAspect;
import com.dalrodex.optin.lifecycle.OptinManager;
import com.dalrodex.publishingkit.Dalrodex;
import com.dalrodex.publishingkit.R;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AspectRatioImageView;
import com.dalrodex.utils.DropDownAnimation;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.activities.BaseActivity;
import norrolio.gameconsole.activities.GameDialogActivity;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.UserDataSyncController;
import norrolio.gameconsole.controllers.impl.CatalogMissionWallControllerImpl;
import norrolio.gameconsole.controllers.impl.PersonalBarControllerImpl;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.models.messages.LevelUpMessage;
import norrolio.gameconsole.core.models.messages.MissionCompletedMessage;
import norrolio.gameconsole.core.repositories.AppRepository;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.core.repositories.IMissionRepository;
import norrolio.gameconsole.core.repositories.impl.MissionRepositoryImpl;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.IAppLaunchProvider;
import norrolio.gameconsole.services.IAwardsManager;
import norrolio.gameconsole.services.TutorialManager;
import norrolio.gameconsole.services.impl.AwardsManagerImpl;
import norrolio.gameconsole.views.ICatalogView;
import norrolio.gameconsole.views.IMissionWallDrawerView;
import norrolio.gameconsole.views.IMissionWallView;
import norrolio.gameconsole.views.IPersonalBarView;
import norrolio.gameconsole.views.IUserDataSyncView;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

public class Catalog extends BaseActivity implements ICatalogView, View.OnClickListener, View.OnTouchListener {

    /**
     * Boolean intent extra; when true, handleLaunchIntent sets mOpenMissionWallOnLaunch and also
     * suppresses the welcome tutorial.
     */
    public static final String BUNDLED_PARAM_OPEN_MISSION_WALL = "openMissionWall";
    /**
     * String intent extra, read only for the gotoMenuMoreGames launch event; it must be the exact
     * name of a CatalogFilterMode constant, since Enum.valueOf throws IllegalArgumentException for
     * any other text.
     */
    public static final String BUNDLED_CATEGORY_EXTRA = "bundledCategoryExtra";
    /**
     * Fixed estimate returned by getNumAppsInScreen; nothing measures the real grid.
     */
    private static final int GESTIMATED_APPS_IN_SCREEN = 4;
    private CatalogController mController;
    /**
     * Set by handleLaunchIntent for some launch events; showTutorial returns early while it is
     * true.
     */
    private boolean mPreventWelcomeTutorial = false;
    /**
     * One shared Animation per tab transition, loaded in instansiateAnimations and reused by
     * whichever tab view currently sits in the matching slot.
     */
    private Animation mCategoryTabExitToLeftAnimation;
    private Animation mCategoryTabLeftToCenterAnimation;
    private Animation mCategoryTabCenterToRightAnimation;
    private Animation mCategoryTabRightToExitAnimation;
    private Animation mCategoryTabLeftToExitAnimation;
    private Animation mCategoryTabCenterToLeftAnimation;
    private Animation mCategoryTabRightToCenterAnimation;
    private Animation mCategoryTabExitToRightAnimation;
    private Animation mCategoryTabFadeIn;
    private Animation mCategoryTabFadeOut;
    private LinearLayout mCategoriesToolbar;
    /**
     * Created in findViews, because each DropDownAnimation binds to the toolbar instance of the
     * current layout; up runs 600 ms, down 200 ms.
     */
    private Animation mCategoriesToolbarUpAnimation;
    private Animation mCategoriesToolbarDownAnimation;
    private ImageView mTopToolbarSettings;
    private AspectRatioImageView mTopToolbarCategories;
    private AspectRatioImageView mTopToolbarMyGames;
    private AspectRatioImageView mTopToolbarPlaybox;

    private IAnalyticsManager mAnalyticsManager;

    private IAwardsManager mAwardsManager;

    private ConsoleGridView mGrid;
    private IUserDataSyncView mUserDataSyncView;

    private IMissionWallView mMissionWallView;

    private IPersonalBarView mPersonalBarView;

    private CatalogMissionWallControllerImpl mCatalogMissionWallController;
    private PersonalBarControllerImpl mPersonalBarController;
    private OptinManager mOptInManager;
    private TutorialManager mTutorialManager;
    private UserDataSyncController mUserDataSyncController;
    private IPackageStateReceiverObservable mPackageStateReceiverObservable;

    /**
     * Index into mCategories of the category shown in the centre slot (array slot 2); the
     * constructor starts it at 1, which matches setCategories putting mCategories.get(1) in slot
     * 2.
     */
    private int mCategorySelectedTabIndex;
    /**
     * Category names from setCategories; every slot label is picked from it with wraparound at
     * both ends.
     */
    private ArrayList<String> mCategories;
    private RelativeLayout mCategoriesTabs;
    private RelativeLayout mCategoryTab1;
    private RelativeLayout mCategoryTab2;
    private RelativeLayout mCategoryTab3;
    private RelativeLayout mCategoryTab4;
    private RelativeLayout mCategoryTab5;
    /**
     * Positional slots: 0 off-screen left, 1 left, 2 centre, 3 right, 4 off-screen right. The move
     * methods rotate the view objects through these arrays, so an index always means a position,
     * never a fixed view.
     */
    private RelativeLayout[] mCategoryTabs;
    private TextView mCategoryTab1Text;
    private TextView mCategoryTab2Text;
    private TextView mCategoryTab3Text;
    private TextView mCategoryTab4Text;
    private TextView mCategoryTab5Text;
    private TextView[] mCategoryTabsLabels;
    private ImageView mCategoryTab1Image;
    private ImageView mCategoryTab2Image;
    private ImageView mCategoryTab3Image;
    private ImageView mCategoryTab4Image;
    private ImageView mCategoryTab5Image;
    private ImageView mCategoryTab1ImageSelected;
    private ImageView mCategoryTab2ImageSelected;
    private ImageView mCategoryTab3ImageSelected;
    private ImageView mCategoryTab4ImageSelected;
    private ImageView mCategoryTab5ImageSelected;
    private ImageView[] mCategoryTabsImage;
    private ImageView[] mCategoryTabsImageSelected;
    /**
     * True until the first showCategoryToolbar has centred the carousel;
     * configurationChangedReinit sets it again because the rebuilt tabs start in layout order.
     */
    private boolean mFirstCategoryRun;
    /**
     * Last category passed to setSelectedCategory; configurationChangedReinit reapplies it after
     * rebuilding the views.
     */
    private CatalogController.CatalogFilterMode mCurrentSelectedCategory;
    private boolean mIsCategoryToolbarShowing;
    private ViewGroup mTopLevelLayout;
    /**
     * Launch-event flags set by handleLaunchIntent; onResume uses them to pick the sync path and
     * then clears all but the overlay flag, which showAwardDialog clears.
     */
    private boolean mIsLaunchEventMoreGames;
    private boolean mIsLaunchEventOverlay;
    private boolean mIsLaunchEventExitGame;
    private boolean mIsLaunchEventGoToMenuMoreGames;

    /**
     * Whether the mission wall drawer should be opened on the next resume.
     * Set from the launch intent.
     */
    private boolean mOpenMissionWallOnLaunch = false;
    /**
     * Category applied in onCreate after the launch intent is read; a gotoMenuMoreGames intent
     * with a category extra replaces it.
     */
    private CatalogController.CatalogFilterMode mInitialCategory = CatalogController.CatalogFilterMode.PROMOTED_GAMES;
    private ProgressDialog mPurchaseLoadingDialog;
    /**
     * Application context saved in onCreate; used to load animations, look up injected
     * repositories in the debug menu and start the launch activity in workaroundLaunchFromHistory.
     */
    private Context mContext;
    private IMissionWallDrawerView mMissionWallDrawerView;
    /**
     * Created on the first initDebugMenu call only; the null check stops a second listener being
     * added each time initLayout runs after a configuration change.
     */
    private ActivityControlProvider.Listener mDebugMenuListener;

    /**
     * The category list stays empty until setCategories fills it; the index of 1 puts the second
     * category in the centre once labels are set.
     */
    public Catalog() {
        super();
        mCategorySelectedTabIndex = 1;
        mCategories = new ArrayList<String>();
    }

    /**
     * Must run after findViews: it packs the freshly found tab views into the positional arrays in
     * layout order (tab1 in slot 0 to tab5 in slot 4), and hooks the tab container so onTouch can
     * drive the carousel.
     */
    private void aggregateCategories() {
        mCategoryTabs = new RelativeLayout[]{mCategoryTab1, mCategoryTab2, mCategoryTab3, mCategoryTab4,
                mCategoryTab5};
        mCategoryTabsLabels = new TextView[]{mCategoryTab1Text, mCategoryTab2Text, mCategoryTab3Text,
                mCategoryTab4Text, mCategoryTab5Text};
        mCategoryTabsImage = new ImageView[]{mCategoryTab1Image, mCategoryTab2Image, mCategoryTab3Image,
                mCategoryTab4Image, mCategoryTab5Image};
        mCategoryTabsImageSelected = new ImageView[]{mCategoryTab1ImageSelected,
                mCategoryTab2ImageSelected, mCategoryTab3ImageSelected, mCategoryTab4ImageSelected,
                mCategoryTab5ImageSelected};

        mCategoriesTabs.setOnTouchListener(this);

    }

    /**
     * Rebuilds the screen after a configuration change; the selected category and toolbar flag are
     * saved first because initLayout replaces every view and setSelectedCategory overwrites
     * mCurrentSelectedCategory.
     */
    private void configurationChangedReinit() {
        CatalogController.CatalogFilterMode selectedCategory = mCurrentSelectedCategory;
        boolean isCategoryToolbarShowing = mIsCategoryToolbarShowing;
        mFirstCategoryRun = true;
        if (mGrid != null) {
            mGrid.release();
            mGrid = null;
        }

        // initLayout also calls mController.setView and re-registers the toolbar listeners and the
        // debug context menu against the new views.
        initLayout();

        refreshViews();

        // Reapplies the saved category so the new toolbar images show the right highlight and the
        // controller filter is set again.
        setSelectedCategory(selectedCategory);
        // The rebuilt label views hold only layout text, so the labels are refilled around the
        // current index; hiding first resets the toolbar state, and the show is delayed 200 ms on
        // the main looper so it starts once the new layout has had time to settle.
        if (isCategoryToolbarShowing) {
            hideCategoryToolbar();
            getTabsTextsFromController();
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

                @Override
                public void run() {
                    showCategoryToolbar();

                }
            }, 200);
        }
        mTutorialManager.onOrientationChanged(mTopLevelLayout);
        onOrientationChanged();
    }

    /**
     * Needs the controllers and views from instansiateControllers and instansiateViews; binds each
     * controller to its view and gives all of them this activity as the activity control provider.
     */
    private void configureControllers() {
        mCatalogMissionWallController.onCreate(null);
        mPersonalBarController.onCreate(null);

        mCatalogMissionWallController.setView(mMissionWallView);
        mPersonalBarController.setView(mPersonalBarView);
        mUserDataSyncController.setView(mUserDataSyncView);
        // App launches requested from the mission wall are routed through the catalog controller:
        // a market app still in the Remote state goes through launchMarketAppAndStart, any other
        // market app through launchApp, and a non-market app through appActivated, whose
        // IOException is caught here.
        mCatalogMissionWallController.setAppLaunchProvider(new IAppLaunchProvider() {

            @Override
            public void launchApp(Application app) {
                if (app.isMarketApp()) {
                    if (app.getState() == Application.State.Remote) {
                        mController.launchMarketAppAndStart(app);
                    } else {
                        mController.launchApp(app);
                    }
                } else {
                    try {
                        mController.appActivated(app);
                    } catch (IOException e) {
                    }
                }
            }
        });

        mUserDataSyncController.setOwnerActivity(this);
        mController.setActivityControlProvider(this);
        mCatalogMissionWallController.setActivityControlProvider(this);
        mPersonalBarController.setActivityControlProvider(this);
        mController.setDrawerView(mMissionWallDrawerView);
    }

    /**
     * The mission wall's sort bar gets its context menu from this activity.
     */
    private void configureViews() {
        mMissionWallView.setSortBarContextMenuProvider(this);
    }

    /**
     * Looks up every view in the content view set by initLayout, so it must run after
     * setContentView; calling it earlier would leave the fields null.
     */
    private void findViews() {
        mGrid = (ConsoleGridView) findViewById(R.id.gridview);
        mTopLevelLayout = (ViewGroup) findViewById(R.id.top_level_layout);
        mTopToolbarPlaybox = (AspectRatioImageView) findViewById(R.id.top_toolbar_playbox);
        mTopToolbarMyGames = (AspectRatioImageView) findViewById(R.id.top_toolbar_my_games);
        mTopToolbarCategories = (AspectRatioImageView) findViewById(R.id.top_toolbar_categories);
        mTopToolbarSettings = (ImageView) findViewById(R.id.top_toolbar_settings);
        mCategoriesToolbar = (LinearLayout) findViewById(R.id.categories_toolbar);
        mCategoriesTabs = (RelativeLayout) findViewById(R.id.categories_tabs);
        mCategoryTab1 = (RelativeLayout) findViewById(R.id.category_tab1);
        mCategoryTab1Text = (TextView) findViewById(R.id.category_tab1_text);
        mCategoryTab1Image = (ImageView) findViewById(R.id.category_tab1_image);
        mCategoryTab1ImageSelected = (ImageView) findViewById(R.id.category_tab1_image_selected);
        mCategoryTab2 = (RelativeLayout) findViewById(R.id.category_tab2);
        mCategoryTab2Text = (TextView) findViewById(R.id.category_tab2_text);
        mCategoryTab2Image = (ImageView) findViewById(R.id.category_tab2_image);
        mCategoryTab2ImageSelected = (ImageView) findViewById(R.id.category_tab2_image_selected);
        mCategoryTab3 = (RelativeLayout) findViewById(R.id.category_tab3);
        mCategoryTab3Text = (TextView) findViewById(R.id.category_tab3_text);
        mCategoryTab3Image = (ImageView) findViewById(R.id.category_tab3_image);
        mCategoryTab3ImageSelected = (ImageView) findViewById(R.id.category_tab3_image_selected);
        mCategoryTab4 = (RelativeLayout) findViewById(R.id.category_tab4);
        mCategoryTab4Text = (TextView) findViewById(R.id.category_tab4_text);
        mCategoryTab4Image = (ImageView) findViewById(R.id.category_tab4_image);
        mCategoryTab4ImageSelected = (ImageView) findViewById(R.id.category_tab4_image_selected);
        mCategoryTab5 = (RelativeLayout) findViewById(R.id.category_tab5);
        mCategoryTab5Text = (TextView) findViewById(R.id.category_tab5_text);
        mCategoryTab5Image = (ImageView) findViewById(R.id.category_tab5_image);
        mCategoryTab5ImageSelected = (ImageView) findViewById(R.id.category_tab5_image_selected);

        // Both toolbar animations use the categories_toolbar_height dimension as their travel
        // distance; the boolean picks the direction.
        mCategoriesToolbarUpAnimation = new DropDownAnimation(mCategoriesToolbar, true, getResources()
                .getDimensionPixelOffset(R.dimen.categories_toolbar_height));
        mCategoriesToolbarUpAnimation.setDuration(600);
        mCategoriesToolbarDownAnimation = new DropDownAnimation(mCategoriesToolbar, false, getResources()
                .getDimensionPixelOffset(R.dimen.categories_toolbar_height));
        mCategoriesToolbarDownAnimation.setDuration(200);
    }

    // reads the screen size bits of Configuration.screenLayout by reflection, small if unavailable
    private int getScreenSize() {
        Configuration config = getResources().getConfiguration();
        int screenLayoutField;
        try {
            // Reads the screenLayout field reflectively; any exception falls back to
            // SCREENLAYOUT_SIZE_SMALL, which survives the mask below and reports a small screen.
            Field x = config.getClass().getDeclaredField("screenLayout");
            screenLayoutField = x.getInt(config);
        } catch (Exception ex) {
            screenLayoutField = Configuration.SCREENLAYOUT_SIZE_SMALL;
        }
        // Keeps only the size bits, so other layout flags in screenLayout (such as the long-screen
        // bits) do not affect the comparison in setSelectedCategory.
        return screenLayoutField & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Fills all five labels around mCategorySelectedTabIndex, wrapping negative indexes by adding
     * the list size and large ones by modulo. Example with 6 categories and index 0: slots 0 to 4
     * get categories 4, 5, 0, 1, 2. With at least five categories, as the carousel code requires,
     * each single wrap lands in range.
     */
    private void getTabsTextsFromController() {
        int index = mCategorySelectedTabIndex;
        index -= 2;
        if (index < 0) {
            index += mCategories.size();
        }
        mCategoryTabsLabels[0].setText(mCategories.get(index));

        index = mCategorySelectedTabIndex;
        index -= 1;
        if (index < 0) {
            index += mCategories.size();
        }
        mCategoryTabsLabels[1].setText(mCategories.get(index));

        index = mCategorySelectedTabIndex;
        mCategoryTabsLabels[2].setText(mCategories.get(index));

        index = mCategorySelectedTabIndex;
        index = (index + 1) % mCategories.size();
        mCategoryTabsLabels[3].setText(mCategories.get(index));

        index = mCategorySelectedTabIndex;
        index = (index + 2) % mCategories.size();
        mCategoryTabsLabels[4].setText(mCategories.get(index));

    }

    /**
     * Called from onCreate and onNewIntent; it resets the tutorial suppression and records the
     * bundled package (possibly null) as the last game before looking at the event.
     */
    private void handleLaunchIntent(Intent intent) {
        String launchEvent = intent.getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY");

        mPreventWelcomeTutorial = false;
        String bundledPackageName = intent
                .getStringExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY");
        mController.setLastGame(bundledPackageName);

        if (Ln.isDebugEnabled()) {
            Ln.d("launch event is: %s", launchEvent);
        }
        // moreGames suppresses the welcome tutorial only when a bundled package name comes with
        // it; the flag later forces syncOnResume.
        if ("launchEvent_moreGames".equals(launchEvent)) {
            mIsLaunchEventMoreGames = true;
            if (bundledPackageName != null) {
                Ln.d("Catalog start by package name: %s", bundledPackageName);
                mAnalyticsManager.launched("Home", "MoreGames",
                        bundledPackageName);
                mPreventWelcomeTutorial = true;
            }
        } else if ("launchEvent_drawer".equals(launchEvent)) {
            if (bundledPackageName != null) {
                Ln.d("Catalog start by package name: %s", bundledPackageName);
                mAnalyticsManager
                        .launched("Home", "Missions", bundledPackageName);
            }
        } else if ("launchEvent_exitGame".equals(launchEvent)) {
            // Besides forcing syncOnResume, this flag makes showTutorial use the ExitGame tutorial
            // event.
            mIsLaunchEventExitGame = true;
            mAnalyticsManager.launched("Home", "ExitGame", bundledPackageName);
        } else if ("launchEvent_overlay".equals(launchEvent)) {
            // Only recorded here; showAwardDialog passes it on to the dialog activity.
            mIsLaunchEventOverlay = true;
            if (Ln.isDebugEnabled()) {
                Ln.d("detected launch from overlays");
            }
        } else if ("launchEvent_gotoMenuMoreGames".equals(launchEvent)) {
            mIsLaunchEventGoToMenuMoreGames = true;
            // Applied at once, so on onNewIntent the toolbar and filter switch immediately; in
            // onCreate the same category is applied again right after this method returns.
            String initialCategory = intent.getStringExtra(BUNDLED_CATEGORY_EXTRA);
            if (initialCategory != null) {
                mInitialCategory = CatalogController.CatalogFilterMode.valueOf(initialCategory);
                setSelectedCategory(mInitialCategory);
                Ln.d("Initial category: %s", mInitialCategory);
            }
        } else {
            mAnalyticsManager.launched("Home", "Desktop", null);
        }

        // Read on every intent, so a later intent without the extra turns the pending drawer
        // opening off again; onResume consumes the flag.
        mOpenMissionWallOnLaunch = intent.getBooleanExtra(BUNDLED_PARAM_OPEN_MISSION_WALL, false);
        if (mOpenMissionWallOnLaunch) {
            mPreventWelcomeTutorial = true;
        }
    }

    /**
     * Only reached in debug builds through initLayout; the context menu is re-registered on the
     * playbox view each time because initLayout creates a new view.
     */
    private void initDebugMenu() {
        unregisterForContextMenu(mTopToolbarPlaybox);
        registerForContextMenu(mTopToolbarPlaybox);

        if (mDebugMenuListener == null) {
            mDebugMenuListener = new ActivityControlProvider.Listener() {

                @Override
                public boolean onKeyDown(int keycode, KeyEvent e) {
                    return false;
                }

                @Override
                public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo,
                        MenuInflater inflater) {
                    // Only a long press on the playbox logo inflates the debug menu; returning
                    // true marks the menu as handled by this listener.
                    if (v == mTopToolbarPlaybox) {
                        inflater.inflate(R.menu.debug_menu, menu);
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onContextItemSelected(MenuItem item) {
                    // Refresh and the two award-dialog items report the selection as handled; the
                    // two goto-menu items open the menu but fall through to return false.
                    int itemId = item.getItemId();
                    if (itemId == R.id.refresh) {
                        mController.onRefresh(false);
                        return true;

                    } else if (itemId == R.id.award_dialog_in_debug) {
                        showAwardDialogInDebug(false);
                        return true;

                    } else if (itemId == R.id.award_dialog_in_debug_levelup) {
                        showAwardDialogInDebug(true);
                        return true;
                    } else if (itemId == R.id.exception) {
                        throw new RuntimeException("Simulating Exception");
                    } else if (itemId == R.id.show_goto_menu) {
                        mController.openGotoMenu(false);
                    } else if (itemId == R.id.show_goto_menu_mini) {
                        mController.openGotoMenu(true);
                    } else if (itemId == R.id.unlock_badge) {
                        // Casts to the concrete implementations because unlockBadge and getAll
                        // exist only there. It stops at the first incomplete mission: its badge is
                        // unlocked when the owning app is found, otherwise nothing happens, and
                        // true is returned either way.
                        AwardsManagerImpl awardsManager = (AwardsManagerImpl) mAwardsManager;
                        MissionRepositoryImpl missionRepo = (MissionRepositoryImpl) MoDi
                                .getInjector(mContext).getInstance(IMissionRepository.class);
                        AppRepository appRepo = (AppRepository) MoDi.getInjector(mContext)
                                .getInstance(IAppRepository.class);
                        List<Mission> missions = new ArrayList<Mission>();
                        // On IOException the list stays empty and the loop below does nothing.
                        try {
                            missions = missionRepo.getAll();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        for (Mission mission : missions) {
                            if (!mission.isCompleted()) {
                                Application ownerApp = null;
                                try {
                                    ownerApp = appRepo.getByExternalId(mission.getGameId());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (ownerApp != null) {
                                    Toast.makeText(Catalog.this, "Unlocking mission " + mission.getTitle() + " badge = " + mission.getBadgeId(), Toast.LENGTH_SHORT).show();
                                    awardsManager.unlockBadge(ownerApp, mission.getBadgeId());
                                    // Polls for the new award and updates the personal bar so the
                                    // unlock is visible at once.
                                    refreshAwards();
                                    mPersonalBarController.onResume();
                                    return true;
                                }
                                return true;
                            }
                        }
                    }

                    return false;
                }

                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Passes debug activity results to the remote logger advice, as
                    // onActivityResult does for the activity itself.
                    AndroidRemoteLoggerAspect.aspectOf().adviceOnActivityResult(requestCode, resultCode, data);
                }
            };
            addListener(mDebugMenuListener);
        }
    }

    /**
     * setContentView replaces the whole view tree, so the grid is released and every field, tab
     * array and listener is rebuilt from the new views. mController.setView runs before the grid
     * gets the controller.
     */
    private void initLayout() {
        setContentView(R.layout.catalog);

        if (mGrid != null) {
            mGrid.release();
            mGrid = null;
        }

        findViews();
        aggregateCategories();

        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();

        Ln.v("initializing grid and controller");
        mController.setView(this);

        // The column width is the full display width in pixels, read from the default display.
        mGrid.setColumnWidth(display.getWidth());
        mGrid.setController(mController);

        mTopToolbarPlaybox.setOnClickListener(this);
        mTopToolbarMyGames.setOnClickListener(this);
        mTopToolbarCategories.setOnClickListener(this);
        mTopToolbarSettings.setOnClickListener(this);
        // The settings icon gets a context menu that onClick opens and onCreateContextMenu fills
        // with opt-out entries.
        unregisterForContextMenu(mTopToolbarSettings);
        registerForContextMenu(mTopToolbarSettings);

        if (DalrodexSdk.isDebug()) {
            initDebugMenu();
        }
    }

    /**
     * Uses the application context; one instance is loaded per transition and shared by all tabs.
     */
    private void instansiateAnimations() {
        mCategoryTabExitToLeftAnimation = AnimationUtils
                .loadAnimation(mContext, R.anim.cat_tab_exit_to_left_animation);
        mCategoryTabLeftToCenterAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.cat_tab_left_to_center_animation);
        mCategoryTabCenterToRightAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.cat_tab_center_to_right_animation);
        mCategoryTabRightToExitAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.cat_tab_right_to_exit_animation);
        mCategoryTabLeftToExitAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.cat_tab_left_to_exit_animation);
        mCategoryTabCenterToLeftAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.cat_tab_center_to_left_animation);
        mCategoryTabRightToCenterAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.cat_tab_right_to_center_animation);
        mCategoryTabExitToRightAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.cat_tab_exit_to_right_animation);
        mCategoryTabFadeIn = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_fade_in);
        mCategoryTabFadeOut = AnimationUtils.loadAnimation(mContext, R.anim.cat_tab_fade_out);
    }

    /**
     * Controllers come from the injector; configureControllers must run after this.
     */
    private void instansiateControllers(MoDi injector) {
        mCatalogMissionWallController = injector.getInstance(CatalogMissionWallControllerImpl.class);
        mPersonalBarController = injector.getInstance(PersonalBarControllerImpl.class);
        mUserDataSyncController = injector.getInstance(UserDataSyncController.class);
    }

    /**
     * Needed before handleLaunchIntent, which reports to mAnalyticsManager.
     */
    private void instansiateManagers(MoDi injector) {
        mTutorialManager = injector.getInstance(TutorialManager.class);
        mAnalyticsManager = injector.getInstance(IAnalyticsManager.class);
        mAwardsManager = injector.getInstance(IAwardsManager.class);
    }

    /**
     * Needed before refreshViews and configureViews, which call into these views.
     */
    private void instansiateViews(MoDi injector) {
        mMissionWallView = injector.getInstance(IMissionWallView.class);
        mMissionWallDrawerView = injector.getInstance(IMissionWallDrawerView.class);
        mPersonalBarView = injector.getInstance(IPersonalBarView.class);
        mUserDataSyncView = injector.getInstance(IUserDataSyncView.class);
    }

    /**
     * Turns the carousel so the right neighbour becomes the centre. Running animations are cleared
     * first so a quick second tap starts cleanly, and slot 0 is hidden because it has no place to
     * go.
     */
    private void moveCategoriesToLeft() {
        for (int i = 0; i < 5; i++) {
            mCategoryTabs[i].clearAnimation();
            mCategoryTabsImage[i].clearAnimation();
            mCategoryTabsImageSelected[i].clearAnimation();
            if (i == 0) {
                mCategoryTabs[i].setVisibility(View.INVISIBLE);
            }
        }
        // Slot 4 slides in from off-screen right to the right position, 3 moves to the centre, 2
        // to the left and 1 off-screen left.
        moveCategoryTabExitToRight(mCategoryTabs[4], mCategoryTabsImage[4], mCategoryTabsImageSelected[4]);
        moveCategoryTabRightToCenter(mCategoryTabs[3], mCategoryTabsImage[3], mCategoryTabsImageSelected[3]);
        moveCategoryTabCenterToLeft(mCategoryTabs[2], mCategoryTabsImage[2], mCategoryTabsImageSelected[2]);
        moveCategoryTabLeftToExit(mCategoryTabs[1], mCategoryTabsImage[1], mCategoryTabsImageSelected[1]);

        for (int i = 0; i < 5; i++) {
            mCategoryTabs[i].invalidate();
            mCategoryTabsImage[i].invalidate();
            mCategoryTabsImageSelected[i].invalidate();
        }
        // Rotates the arrays one step left so slot 0's views wrap round to slot 4, keeping the
        // slots positional for the next move.
        RelativeLayout tempTab = mCategoryTabs[0];
        ImageView tempImage = mCategoryTabsImage[0];
        ImageView tempImageSelected = mCategoryTabsImageSelected[0];
        TextView tempLabel = mCategoryTabsLabels[0];

        for (int i = 0; i < 4; i++) {
            mCategoryTabs[i] = mCategoryTabs[i + 1];
            mCategoryTabsImage[i] = mCategoryTabsImage[i + 1];
            mCategoryTabsImageSelected[i] = mCategoryTabsImageSelected[i + 1];
            mCategoryTabsLabels[i] = mCategoryTabsLabels[i + 1];
        }
        mCategoryTabs[4] = tempTab;
        mCategoryTabsImage[4] = tempImage;
        mCategoryTabsImageSelected[4] = tempImageSelected;
        mCategoryTabsLabels[4] = tempLabel;

        // Example with 6 categories and index 5: the new index is 0, and the new slot 4 label
        // shows category 2 (0 + 2). The controller is then told about the new centre category.
        mCategorySelectedTabIndex = (mCategorySelectedTabIndex + 1) % mCategories.size();
        int index = (mCategorySelectedTabIndex + 2) % mCategories.size();
        mCategoryTabsLabels[4].setText(mCategories.get(index));

        mController.onFilterCategorySelected(mCategories.get(mCategorySelectedTabIndex));
    }

    /**
     * Mirror of moveCategoriesToLeft: the left neighbour becomes the centre. It returns without
     * any change when the controller reports fewer than five categories.
     */
    private void moveCategoriesToRight() {
        int categoriesNr = mController.getNumCategories();
        if (categoriesNr < 5) {
            Ln.e("There are %d categories, but >= 5 are required!", categoriesNr);
            return;
        }
        for (int i = 0; i < 5; i++) {
            mCategoryTabs[i].clearAnimation();
            mCategoryTabsImage[i].clearAnimation();
            mCategoryTabsImageSelected[i].clearAnimation();
            // Slot 4 is hidden because it has no place to go in this direction; 0 slides in to the
            // left position, 1 to the centre, 2 to the right and 3 off-screen right.
            if (i == 4) {
                mCategoryTabs[i].setVisibility(View.INVISIBLE);
            }
        }
        moveCategoryTabExitToLeft(mCategoryTabs[0], mCategoryTabsImage[0], mCategoryTabsImageSelected[0]);
        moveCategoryTabLeftToCenter(mCategoryTabs[1], mCategoryTabsImage[1], mCategoryTabsImageSelected[1]);
        moveCategoryTabCenterToRight(mCategoryTabs[2], mCategoryTabsImage[2], mCategoryTabsImageSelected[2]);
        moveCategoryTabRightToExit(mCategoryTabs[3], mCategoryTabsImage[3], mCategoryTabsImageSelected[3]);

        for (int i = 0; i < 5; i++) {
            mCategoryTabs[i].invalidate();
            mCategoryTabsImage[i].invalidate();
            mCategoryTabsImageSelected[i].invalidate();
        }

        // Rotates the arrays one step right so slot 4's views wrap round to slot 0.
        RelativeLayout tempTab = mCategoryTabs[4];
        ImageView tempImage = mCategoryTabsImage[4];
        ImageView tempImageSelected = mCategoryTabsImageSelected[4];
        TextView tempLabel = mCategoryTabsLabels[4];

        for (int i = 4; i > 0; i--) {
            mCategoryTabs[i] = mCategoryTabs[i - 1];
            mCategoryTabsImage[i] = mCategoryTabsImage[i - 1];
            mCategoryTabsImageSelected[i] = mCategoryTabsImageSelected[i - 1];
            mCategoryTabsLabels[i] = mCategoryTabsLabels[i - 1];
        }
        mCategoryTabs[0] = tempTab;
        mCategoryTabsImage[0] = tempImage;
        mCategoryTabsImageSelected[0] = tempImageSelected;
        mCategoryTabsLabels[0] = tempLabel;
        if (Ln.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                sb.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
            }
            Ln.d("moveCategoriesToRight: Before: Selected index: %d; %s", mCategorySelectedTabIndex,
                    sb.toString());
        }
        // Example with 6 categories and index 0: the index wraps to 5, and the new slot 0 label
        // shows category 3 (5 - 2).
        mCategorySelectedTabIndex -= 1;
        if (mCategorySelectedTabIndex < 0) {
            mCategorySelectedTabIndex += mCategories.size();
        }
        int index = mCategorySelectedTabIndex;
        index -= 2;
        if (index < 0) {
            index += mCategories.size();
        }
        mCategoryTabsLabels[0].setText(mCategories.get(index));
        if (Ln.isDebugEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                sb.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
            }
            Ln.d("moveCategoriesToRight: After: Selected index: %d; %s", mCategorySelectedTabIndex,
                    sb.toString());
        }
        mController.onFilterCategorySelected(mCategories.get(mCategorySelectedTabIndex));
    }

    /**
     * A tab leaving the centre shows its plain image again at once, while the tab itself animates.
     */
    private void moveCategoryTabCenterToLeft(RelativeLayout tab, ImageView image, ImageView imageSelected) {
        tab.startAnimation(mCategoryTabCenterToLeftAnimation);
        imageSelected.setVisibility(View.INVISIBLE);
        image.setVisibility(View.VISIBLE);
    }

    private void moveCategoryTabCenterToRight(RelativeLayout tab, ImageView image, ImageView imageSelected) {
        tab.startAnimation(mCategoryTabCenterToRightAnimation);
        imageSelected.setVisibility(View.INVISIBLE);
        image.setVisibility(View.VISIBLE);
    }

    /**
     * Off-screen transitions only move the tab; its images keep their current state.
     */
    private void moveCategoryTabExitToLeft(RelativeLayout tab, ImageView image, ImageView imageSelected) {
        tab.startAnimation(mCategoryTabExitToLeftAnimation);

    }

    private void moveCategoryTabExitToRight(RelativeLayout tab, ImageView image, ImageView imageSelected) {
        tab.startAnimation(mCategoryTabExitToRightAnimation);

    }

    /**
     * The tab entering the centre is raised above its neighbours and cross-fades from the plain
     * image to the selected one.
     */
    private void moveCategoryTabLeftToCenter(RelativeLayout tab, ImageView image, ImageView imageSelected) {
        tab.bringToFront();
        tab.startAnimation(mCategoryTabLeftToCenterAnimation);
        image.startAnimation(mCategoryTabFadeOut);
        imageSelected.startAnimation(mCategoryTabFadeIn);
    }

    private void moveCategoryTabLeftToExit(RelativeLayout tab, ImageView image, ImageView imageSelected) {
        tab.startAnimation(mCategoryTabLeftToExitAnimation);

    }

    private void moveCategoryTabRightToCenter(RelativeLayout tab, ImageView image, ImageView imageSelected) {
        tab.bringToFront();
        tab.startAnimation(mCategoryTabRightToCenterAnimation);
        image.startAnimation(mCategoryTabFadeOut);
        imageSelected.startAnimation(mCategoryTabFadeIn);
    }

    private void moveCategoryTabRightToExit(RelativeLayout tab, ImageView image, ImageView imageSelected) {
        tab.startAnimation(mCategoryTabRightToExitAnimation);

    }

    /**
     * Both controllers observe package install state changes; onDestroy unregisters the objects
     * returned by the same getters.
     */
    private void observeNewlyInstalledApps(MoDi injector) {
        mPackageStateReceiverObservable = injector.getInstance(IPackageStateReceiverObservable.class);
        mPackageStateReceiverObservable.registerObserver(mCatalogMissionWallController
                .getPackageStateChangedObserver());
        mPackageStateReceiverObservable.registerObserver(mController.getPackageStateChangedObserver());
    }

    /**
     * Order matters: mController.init and the injector lookup come before initLayout, which calls
     * mController.setView; managers are needed by handleLaunchIntent; views are needed by
     * refreshViews; and the controllers are configured only after the category has been set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The join point is built before super.onCreate so it carries the original
        // savedInstanceState.
        JoinPoint onCreatePoint = Factory.makeJP(onCreateJoinPoint, this, this, savedInstanceState);
        super.onCreate(savedInstanceState);

        mContext = this.getApplicationContext();
        MoDi injector = MoDi.getInjector(this);
        mController = injector.getInstance(CatalogController.class);

        Log.e("KDG","CATALOG.onCreate()");
        mOptInManager = injector.getInstance(OptinManager.class);

        mFirstCategoryRun = true;
        mIsCategoryToolbarShowing = false;

        Ln.v("onCreate called - setting the content view");
        mController.init(this);

        initLayout();

        instansiateAnimations();
        instansiateManagers(injector);
        instansiateViews(injector);
        instansiateControllers(injector);

        handleLaunchIntent(getIntent());

        hideCategoryToolbar();
        setSelectedCategory(mInitialCategory);

        refreshViews();

        configureViews();
        configureControllers();
        observeNewlyInstalledApps(injector);

        // Last step before the lifecycle hand-over, because it may start another activity and
        // finish this one.
        workaroundLaunchFromHistory();

        // hand the creation of the main activity over to the Dalrodex lifecycle
        Activity currentActivity = (Activity) onCreatePoint.getThis();
        if (AndroidUtils.isMainActivity(currentActivity)) {
            // Stores the lifecycle object for this activity in the aspect's static field and calls
            // its onCreate; checked exceptions from it are rethrown wrapped in RuntimeException.
            ActivityAspect.ajc$inlineAccessFieldSet$com_dalrodex_lifecycle_ActivityAspect$com_dalrodex_lifecycle_ActivityAspect$sActivityLifeCycle(Dalrodex.getActivityLifeCycle(currentActivity));
            try {
            ActivityAspect.ajc$inlineAccessFieldGet$com_dalrodex_lifecycle_ActivityAspect$com_dalrodex_lifecycle_ActivityAspect$sActivityLifeCycle()
                    .onCreate(savedInstanceState);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Run from onResume and after every layout rebuild, so the mission wall registers its sort-bar
     * menu provider and is rebound to its controller each time.
     */
    private void onOrientationChanged() {
        mMissionWallView.registerSortBarContextMenuProvider();

        mCatalogMissionWallController.setView(mMissionWallView);

        mPersonalBarController.onOrientationChanged();
        mCatalogMissionWallController.onOrientationChanged();
        mTutorialManager.onOrientationChanged(mTopLevelLayout);
    }

    private void refreshAwards() {
        // refresh awards
        mAwardsManager.pollForAwards(new Runnable() {

            @Override
            public void run() {
                // update personal bar and mission wall
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPersonalBarController.updatePlayerStats();
                        mCatalogMissionWallController.lazyRefresh();
                        showAwardDialog();
                    }
                });

            }
        }, new Runnable() {
            @Override
            public void run() {
                showTutorial();
            }
        });
    }

    /**
     * Gives the three sub-views the current android.R.id.content root; called after initLayout
     * both in onCreate and on configuration change.
     */
    private void refreshViews() {
        View content = findViewById(android.R.id.content);

        mMissionWallView.setRootLayout(content);
        mMissionWallDrawerView.setRootLayout(content);
        mPersonalBarView.setRootLayout(content);
    }

    /**
     * Pairs with unregisterViewListeners in onPause; any listener added here must also be removed
     * there, or resumes would stack duplicates.
     */
    private void registerViewListeners() {
        mUserDataSyncView.addListener(mCatalogMissionWallController);
        mUserDataSyncView.addListener(mPersonalBarController);

        addListener(mMissionWallDrawerView);
        addListener(mMissionWallView);

        mMissionWallDrawerView.addListener(mCatalogMissionWallController);
        mPersonalBarView.addListener(mMissionWallDrawerView);
        mMissionWallView.addListener(mMissionWallDrawerView);
    }

    /**
     * Starts the dialog activity for an award dialog and sends its result code to
     * handleGoToMenuResult. The overlay flag goes out with only the first dialog after an overlay
     * launch, since it is cleared here.
     */
    private void showAwardDialog() {
        Bundle extraData = new Bundle();
        if (mIsLaunchEventOverlay) {
            extraData.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY",
                    "launchEvent_overlay");
        }
        extraData.putString("DialogType", "AwardDialog");
        extraData.putString("LaunchReason", "ShowAwardDialog");
        startLocalActivityForResult(GameDialogActivity.class, new ActivityControlProvider.ActivityResultCallback() {
            @Override
            public void onResult(int resultCode, Bundle extraBundle) {
                mController.handleGoToMenuResult(resultCode);
            }
        }, extraData);
        mIsLaunchEventOverlay = false;
    }

    /**
     * Debug helper: queues two mission-completed messages (the first with a 42 percent bonus) and,
     * if asked, a level-up from 1 to 2, then shows the dialog that presents them.
     */
    private void showAwardDialogInDebug(boolean showLevelUpDialog) {

        AwardsManagerImpl awardsManager = (AwardsManagerImpl) mAwardsManager;

        MissionCompletedMessage message = new MissionCompletedMessage();
        message.MissionId = 1;

        message.BonusPercent = 42;
        message.CurrentLevel = 1;
        awardsManager.offerAwardMessage(message);

        message = new MissionCompletedMessage();
        message.MissionId = 2;
        message.CurrentLevel = 1;
        awardsManager.offerAwardMessage(message);

        if (showLevelUpDialog) {
            LevelUpMessage levelUpMessage = new LevelUpMessage();
            levelUpMessage.FromLevel = 1;
            levelUpMessage.ToLevel = 2;
            levelUpMessage.NewBonusPercent = 20;
            levelUpMessage.MissionIdThatTriggeredLevelUp = 1;
            awardsManager.offerAwardMessage(levelUpMessage);
        }
        showAwardDialog();
    }

    private void showTutorial() {
        // the launch intent may suppress the welcome tutorial
        if (mPreventWelcomeTutorial) {
            return;
        }

        // Both outcomes end on the mini goto menu (openGotoMenu(true)); a cancel also refreshes
        // the grid first. The tutorial event is ExitGame only while the exit-game flag from the
        // launch intent is still set.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTutorialManager.setOnCompletedAction(new Runnable() {
                    @Override
                    public void run() {
                        mController.openGotoMenu(true);
                    }
                });

                mTutorialManager.setOnCanceledAction(new Runnable() {
                    @Override
                    public void run() {
                        refreshGrid();
                        mController.openGotoMenu(true);
                    }
                });

                mTutorialManager.showTutorial(mTopLevelLayout, mIsLaunchEventExitGame ? TutorialManager.LaunchEvent.ExitGame : TutorialManager.LaunchEvent.Desktop);
            }
        });
    }

    /**
     * Removes exactly the listeners registerViewListeners added, in the same pairs.
     */
    private void unregisterViewListeners() {
        mUserDataSyncView.removeListener(mCatalogMissionWallController);
        mUserDataSyncView.removeListener(mPersonalBarController);

        removeListener(mMissionWallDrawerView);
        removeListener(mMissionWallView);

        mMissionWallDrawerView.removeListener(mCatalogMissionWallController);
        mPersonalBarView.removeListener(mMissionWallDrawerView);
        mMissionWallView.removeListener(mMissionWallDrawerView);
    }

    /**
     * Only on API levels below Honeycomb, outside standalone mode, and when the intent carries
     * FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY: it starts the package's own launch intent with the
     * launcher category and finishes the catalog.
     */
    private void workaroundLaunchFromHistory() {
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB &&
        		!DalrodexSdk.isStandalone(this) &&
        		getIntent() != null && 
        		(getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
        	
        	if (Ln.isDebugEnabled()) {
                Ln.d("Launched from history, API level < " + android.os.Build.VERSION_CODES.HONEYCOMB + 
                		" - using workaround - forcing launch of main game activity");
            }

        	Intent launchIntent = new Intent();

 		   PackageManager pm = getPackageManager();
 		   Intent mainActivityIntent = pm.getLaunchIntentForPackage(getPackageName());
 		   mainActivityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
 		   mContext.startActivity(mainActivityIntent);

    		finish();
        }        
    }

    @Override
    public int getNumAppsInScreen() {
        return GESTIMATED_APPS_IN_SCREEN;
    }

    /**
     * The down animation starts and the view is then set invisible at once; the flag is what
     * configurationChangedReinit reads to restore the toolbar.
     */
    @Override
    public void hideCategoryToolbar() {

        mIsCategoryToolbarShowing = false;
        mCategoriesToolbar.clearAnimation();
        mCategoriesToolbar.startAnimation(mCategoriesToolbarDownAnimation);
        mCategoriesToolbar.setVisibility(LinearLayout.INVISIBLE);
        mCategoriesToolbar.invalidate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 hands the result to the download handler; code 103 with result 0
        // (Activity.RESULT_CANCELED) finishes the catalog. The lifecycle advice runs in finally
        // even if a handler throws.
        JoinPoint onActivityResultPoint = Factory.makeJP(onActivityResultJoinPoint, this, this,
                new Object[]{Conversions.intObject(requestCode), Conversions.intObject(resultCode), data});
        try {
            AndroidRemoteLoggerAspect.aspectOf().adviceOnActivityResult(requestCode, resultCode, data);
            super.onActivityResult(requestCode, resultCode, data);
            Ln.d("onActivityResult: %d", requestCode);

            // handle downloads
            if (requestCode == 100) {
                mController.onDownloadResult(resultCode);
            } else if (requestCode == 103) {
                if (resultCode == 0) {
                    finish();
                }
            }
        } finally {
            ActivityAspect.aspectOf().adviceOnActivityResult(onActivityResultPoint, requestCode, resultCode, data);
        }
    }

    /**
     * Posted to the activity handler so the grid scrolls back to the first item on the UI thread
     * after loading finishes.
     */
    @Override
    public void onCategoryFinishedLoading() {
        Ln.v("onCategoryFinishedLoading: Setting selection to 0");
        getHandler().post(new Runnable() {
            public void run() {
                mGrid.setSelection(0);
            }
        });
    }

    /**
     * The three toolbar images each pick a filter mode through setSelectedCategory; the settings
     * icon opens the context menu registered in initLayout.
     */
    @Override
    public void onClick(View v) {
        if (v == mTopToolbarPlaybox) {
            setSelectedCategory(CatalogController.CatalogFilterMode.PROMOTED_GAMES);
        } else if (v == mTopToolbarMyGames) {
            setSelectedCategory(CatalogController.CatalogFilterMode.OFFLINE_GAMES);
        } else if (v == mTopToolbarCategories) {
            setSelectedCategory(CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY);
        } else if (v == mTopToolbarSettings) {
            openContextMenu(mTopToolbarSettings);
        }
    }

    /**
     * Runs an animation backwards by mapping input t to |t - 1|: 0 gives 1, 0.25 gives 0.75 and 1
     * gives 0.
     */
    public class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(float input) {
            return AndroidUtils.abs(input - 1.0F);
        }
    }

    /**
     * Instead of letting the system recreate the activity, the layout is rebuilt in place by
     * configurationChangedReinit; the verbose logging only reports the new orientation.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(Ln.isVerboseEnabled()){
            Ln.v("onConfigurationChanged start");
    		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
    			Ln.v("onConfigurationChanged landscape");
            } else {
    			Ln.v("onConfigurationChanged portrait");
            }
        }
		configurationChangedReinit();
	}

	/**
	 * Only the settings icon's menu is filled here, with the opt-in manager's opt-out entries.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if (v == mTopToolbarSettings) {
    		mOptInManager.addOptOutToOptionMenu(menu, this);
    	}
    }

	/**
	 * Unregisters the package observers before the controllers are destroyed, then releases the
	 * grid and drops the controller; the aspect advice runs in finally.
	 */
	@Override
    protected void onDestroy() {
        JoinPoint onDestroyPoint = Factory.makeJP(onDestroyJoinPoint, this, this);
        try {
            super.onDestroy();
            Ln.v("destroying catalog view and cleaning resources");
            mPackageStateReceiverObservable.unregisterObserver(mCatalogMissionWallController
                    .getPackageStateChangedObserver());
            mPackageStateReceiverObservable.unregisterObserver(mController.getPackageStateChangedObserver());

            mPersonalBarController.onDestroy();
            mCatalogMissionWallController.onDestroy();

            if (mGrid != null) {
                mGrid.release();
                mGrid = null;
            }
            if (mController != null) {
                mController.onDestroy();
                mController = null;
            }
        } finally {
            ActivityAspect.aspectOf().adviceOnDestroy(onDestroyPoint);
        }
    }

    /**
     * Re-reads launch events from the new intent; the flags it sets take effect in the onResume
     * that follows.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        JoinPoint onNewIntentPoint = Factory.makeJP(onNewIntentJoinPoint, this, this, intent);
        try {
            handleLaunchIntent(intent);
        } finally {
            ActivityAspect.aspectOf().adviceOnNewIntent(intent, onNewIntentPoint);
        }
    }

    /**
     * The controller pauses before the view listeners are removed, and syncOnPause runs last,
     * after both sub-controllers have paused.
     */
    @Override
    protected void onPause() {
        JoinPoint onPausePoint = Factory.makeJP(onPauseJoinPoint, this, this);
        try {
            super.onPause();
            mController.onPause();
            unregisterViewListeners();
            mPersonalBarController.onPause();
            mCatalogMissionWallController.onPause();
            mController.syncOnPause();
        } finally {
            ActivityAspect.aspectOf().adviceOnPause(onPausePoint);
        }
    }

    /**
     * Posted to the UI thread because the controller may report this from elsewhere.
     */
    @Override
    public void onRefreshAlreadyExecuting() {
        getHandler().post(new Runnable() {
            public void run() {
                setStatusText(R.string.catalog_refresh_already_executing);
            }
        });
    }

    /**
     * Nothing to do when a refresh completes; the grid reloads through refreshGrid and
     * onCategoryFinishedLoading.
     */
    @Override
    public void onRefreshCatalogComplete() {
    }

    /**
     * Shows the refresh status text on the UI thread.
     */
    @Override
    public void onRefreshCatalogStart() {
        getHandler().post(new Runnable() {
            public void run() {
                setStatusText(getResources().getString(R.string.refresh_dialog_text));
            }
        });
    }

    /**
     * The controller gets this activity again before it resumes; then listeners are registered,
     * awards polled and the drawer opened after a delay or closed.
     */
    @Override
    public void onResume() {
        JoinPoint onResumePoint = Factory.makeJP(onResumeJoinPoint, this, this);
        try {
            super.onResume();
            mController.setActivityControlProvider(this);
            mController.onResume();
            onOrientationChanged();
            mPersonalBarController.onResume();
            mCatalogMissionWallController.onResume();
            registerViewListeners();

            refreshAwards();
            if (mOpenMissionWallOnLaunch) {
                mMissionWallDrawerView.openDrawerDelayed();
                mOpenMissionWallOnLaunch = false;
            } else {
                mMissionWallDrawerView.close();
            }
            // An explicit launch event, a set sLastActivity or the first creation leads to
            // syncOnResume; any other resume only triggers a user data sync. The flags are then
            // cleared, so a later resume without a new intent takes the triggerSync path unless
            // sLastActivity is set again.
            if (mIsLaunchEventGoToMenuMoreGames || mIsLaunchEventExitGame || mIsLaunchEventMoreGames
                    || (sLastActivity != null) || mCreatedForTheFirstTime) {
                mController.syncOnResume();
            } else {
                mUserDataSyncController.triggerSync();
            }
            sLastActivity = null;
            mCreatedForTheFirstTime = false;
            mIsLaunchEventExitGame = false;
            mIsLaunchEventMoreGames = false;
            mIsLaunchEventGoToMenuMoreGames = false;
        } finally {
            ActivityAspect.aspectOf().adviceOnResume(onResumePoint);
        }
    }

    /**
     * Turns the carousel by where the container is touched: left of a centre band moves it right,
     * right of the band moves it left. The band is the container middle plus or minus 35 percent
     * of the centre tab width. Example: width 1000 and centre tab 200 give a band of 430 to 570; x
     * = 300 moves right, x = 800 moves left, x = 500 does nothing.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int categoriesNr = mController.getNumCategories();
        if (categoriesNr < 5) {
            Ln.e("There are %d categories, but >= 5 are required!", categoriesNr);
            return false;
        }
        if (view == mCategoriesTabs) {
            float x = event.getX();
            int layoutWidth = mCategoriesTabs.getWidth();
            if (x < (layoutWidth / 2) - (0.35 * mCategoryTabs[2].getWidth())) {
                moveCategoriesToRight();
            } else if (x > (layoutWidth / 2) + (0.35 * mCategoryTabs[2].getWidth())) {
                moveCategoriesToLeft();
            }
        }
        // Always returns false, so the event is never marked as handled here.
        return false;
    }

    @Override
    public void refreshGrid() {
        mGrid.refreshAdapter();
    }

    @Override
    public void refreshMissionWall() {
        mCatalogMissionWallController.lazyRefresh();
    }

    /**
     * Works on a copy of the list, so later changes to the caller's list do not reach the
     * carousel. The count check uses the controller's number of categories. Example [A, B, C, D,
     * E, F] gives labels F, A, B, C, D with B in the centre, matching the starting index of 1.
     */
    @Override
    public void setCategories(ArrayList<String> categories) {
        mCategories = (ArrayList<String>) categories.clone();
        int categoriesNr = mController.getNumCategories();
        Ln.v("setCategories: %s", mCategories.toString());
        if (categoriesNr >= 5) {
            mCategoryTabsLabels[0].setText(mCategories.get(mCategories.size() - 1));
            mCategoryTabsLabels[1].setText(mCategories.get(0));
            mCategoryTabsLabels[2].setText(mCategories.get(1));
            mCategoryTabsLabels[3].setText(mCategories.get(2));
            mCategoryTabsLabels[4].setText(mCategories.get(3));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 5; i++) {
                sb.append(AndroidUtils.usFormat("Label %d: %s", i, mCategoryTabsLabels[i].getText()));
            }
            Ln.v("setCategories: %s", sb.toString());
        } else {
            Ln.e("There are %d categories, but >= 5 are required!", categoriesNr);
        }
    }

    /**
     * Stores the choice, swaps the highlighted toolbar image and sets the matching filter mode on
     * the controller; any other mode is only stored.
     */
    @Override
    public void setSelectedCategory(CatalogController.CatalogFilterMode category) {

        mCurrentSelectedCategory = category;

        // Promoted games makes the My Games and Categories containers visible again, undoing the
        // hiding done for small landscape screens.
        if (category == CatalogController.CatalogFilterMode.PROMOTED_GAMES) {
            mTopToolbarPlaybox.setImageResource(R.drawable.logo_selected);
            mTopToolbarCategories.setImageResource(R.drawable.link_cats);
            mTopToolbarMyGames.setImageResource(R.drawable.link_my_games);
            ((View) mTopToolbarMyGames.getParent()).setVisibility(View.VISIBLE);
            ((View) mTopToolbarCategories.getParent()).setVisibility(View.VISIBLE);
            mController.setFilterModePromotedGames();
        } else if (category == CatalogController.CatalogFilterMode.OFFLINE_GAMES) {
            mTopToolbarMyGames.setImageResource(R.drawable.link_my_games_selected);
            mTopToolbarPlaybox.setImageResource(R.drawable.logo_idle);
            mTopToolbarCategories.setImageResource(R.drawable.link_cats);
            mController.setFilterModeOfflineGames();
        } else if (category == CatalogController.CatalogFilterMode.ONLINE_GAMES_BY_CATEGORY) {
            mTopToolbarCategories.setImageResource(R.drawable.link_cats_selected);
            mTopToolbarPlaybox.setImageResource(R.drawable.logo_idle);
            // On a small screen in landscape the My Games and Categories containers are hidden to
            // make room; otherwise the plain My Games image is shown.
            if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation
                    && getScreenSize() == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                mTopToolbarMyGames.setImageResource(R.drawable.empty_picture);
                ((View) mTopToolbarMyGames.getParent()).setVisibility(View.GONE);
                ((View) mTopToolbarCategories.getParent()).setVisibility(View.GONE);
            } else {
                mTopToolbarMyGames.setImageResource(R.drawable.link_my_games);
            }
            // The category mode resumes with the category the controller used last.
            mController.setFilterModeOnlineGamesByCategory(mController.getLastUsedFilterCategory());
        }

    }

    @Override
    public void showCategoryToolbar() {

        // ensure that the first category loads already moved to the middle
        if (mFirstCategoryRun) {
            moveCategoriesToLeft();
            moveCategoriesToRight();
            mFirstCategoryRun = false;
        }

        mIsCategoryToolbarShowing = true;
        mCategoriesToolbar.setVisibility(LinearLayout.VISIBLE);
        mCategoriesToolbar.startAnimation(mCategoriesToolbarUpAnimation);
        mCategoriesToolbar.invalidate();
    }

    @Override
    public void showInstallUpdateMessage() {
        // Returns at once if the activity is already destroyed, logging a warning instead of
        // showing a dialog.
        if (isDestroyed()) {
            Ln.w("shoWinstallUpdateMessage called after catalog view has been destroyed - dialog display canceled");
            return;
        }
        // Button actions are posted to the main looper: update calls onInstallUpdate, exit
        // finishes the activity. The button texts go in the same order, update first then exit.
        final DialogInterface.OnClickListener updateButtonAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mController.onInstallUpdate();
                    }
                });
            }
        };
        final Catalog view = this;
        final DialogInterface.OnClickListener exitButtonAction = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ((Activity) view).finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
        final ArrayList<String> buttonText = new ArrayList<String>();
        buttonText.add(getResources().getString(R.string.update_message_button_update));
        buttonText.add(getResources().getString(R.string.update_message_button_exit));
        getHandler().post(new Runnable() {
            public void run() {
                showCustomMessage(Catalog.this, getResources().getString(R.string.update_message_title),
                        getResources().getString(R.string.update_message_text), buttonText, updateButtonAction,
                        exitButtonAction, false);
            }
        });
    }

    @Override
    public void showOfflineModeMessage() {
        // Builds the offline title and text from resources and shows the message on the UI thread.
        getHandler().post(new Runnable() {
            public void run() {
                String title = getResources().getString(R.string.catalog_offline_mode_title);
                String message = getResources().getString(R.string.catalog_offline_mode_text);
                showMessage(Catalog.this, title, message, true);
            }
        });
    }

	
	/*** JOIN POINTS ***/
	
	private static JoinPoint.StaticPart onActivityResultJoinPoint;
    /**
     * Static join point parts for the six lifecycle overrides, built once in initJoinPoints; each
     * override combines one with this and its arguments into a full JoinPoint.
     */
    private static JoinPoint.StaticPart onCreateJoinPoint;
    private static JoinPoint.StaticPart onDestroyJoinPoint;
    private static JoinPoint.StaticPart onNewIntentJoinPoint;
    private static JoinPoint.StaticPart onPauseJoinPoint;
    private static JoinPoint.StaticPart onResumeJoinPoint;
    
	/*** INIT ***/
	static {
		// Runs once when the class loads, so the static parts exist before the first onCreate
		// builds its join point.
		initJoinPoints();
	}

	/**
	 * Each method signature gives modifiers as a java.lang.reflect.Modifier value ("1" public, "4"
	 * protected), the declaring type, colon-separated parameter types and names, and the return
	 * type; these must match the overridden methods' real visibility and parameters.
	 */
	private static void initJoinPoints() {
		Factory factory = new Factory("<Unknown>", Catalog.class);
		onActivityResultJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onActivityResult", "norrolio.gameconsole.views.impl.Catalog", "int:int:android.content.Intent", "arg0:arg1:arg2", "", "void"), 0);
		onCreateJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onCreate", "norrolio.gameconsole.views.impl.Catalog", "android.os.Bundle", "arg0", "", "void"), 0);
		onDestroyJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("4", "onDestroy", "norrolio.gameconsole.views.impl.Catalog", "", "", "", "void"), 0);
		onNewIntentJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("4", "onNewIntent", "norrolio.gameconsole.views.impl.Catalog", "android.content.Intent", "arg0", "", "void"), 0);
		onPauseJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("4", "onPause", "norrolio.gameconsole.views.impl.Catalog", "", "", "", "void"), 0);
		onResumeJoinPoint = factory.makeSJP("method-execution", factory.makeMethodSig("1", "onResume", "norrolio.gameconsole.views.impl.Catalog", "", "", "", "void"), 0);
	}
	
}
