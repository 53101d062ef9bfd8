/*
 * Shows the page for one game, identified by a package name carried in the creation bundle. It
 * loads the app record from the local repository, fills the view with the game's name, description
 * and thumbnail, and sets the action button to Play or Install. Services are taken from the
 * injector in onCreate, which also uses the control provider and the view, so
 * setActivityControlProvider and setView must come first. While resumed it observes package state
 * changes and refreshes the button; the action button launches an installed game directly or goes
 * through the market for a remote one.
 */
package norrolio.gameconsole.controllers.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;
import com.dalrodex.utils.MoDi;

import java.io.IOException;

import norrolio.common.mvc.IObservable;
import norrolio.common.mvc.IObserver;
import norrolio.gameconsole.activities.ActivityControlProvider;
import norrolio.gameconsole.common.IPackageStateReceiverObservable;
import norrolio.gameconsole.common.PackageStateEventArgs;
import norrolio.gameconsole.common.StringUtils;
import norrolio.gameconsole.controllers.CatalogController;
import norrolio.gameconsole.controllers.IGamePageController;
import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.services.IAnalyticsManager;
import norrolio.gameconsole.services.ImageCache;
import norrolio.gameconsole.services.impl.AppManager;
import norrolio.gameconsole.views.IGamePageView;
import norrolio.gameconsole.views.impl.AppsAdapter;
import norrolio.gameconsole.views.impl.Catalog;
import norrolio.gameconsole.views.impl.GamePageViewImpl;

public class GamePageControllerImpl implements IGamePageController, IObserver<PackageStateEventArgs> {

	/**
	 * The key is prefixed with the class name; setBundlePackageName writes it and onCreate reads
	 * it.
	 */
	private static final String PACKAGE_NAME_KEY = GamePageControllerImpl.class.getName() + ".PACKAGE_NAME";
	private ActivityControlProvider mActivityControlProvider;
	private IAnalyticsManager mAnalyticsManager;
	private Application mApp;
	private CatalogController mCatalogController;
	private Context mContext;
	private ImageCache mImageCache;
	/**
	 * Launch event from the bundle; it selects the analytics source and the catalog fallback when
	 * the app is missing.
	 */
	private String mLauchEvent;
	private String mLaunchAction;
	private AppManager mManager;
	private String mPackageName;
	private IPackageStateReceiverObservable mPackageStateReceiver;
	private IGamePageView mView;



	@Inject
	public GamePageControllerImpl(Context context) {
		mContext = context;
		mCatalogController = MoDi.getInjector(context).getInstance(CatalogController.class);
	}

	private static String getBundlePackageName(Bundle bundle) {
		return bundle.getString(PACKAGE_NAME_KEY);
	}

	/**
	 * Without an app record the page closes, and if it was opened from a game notification the
	 * catalog opens in its place. With a record, the thumbnail comes from the image cache, or else
	 * is decoded asynchronously from the repository, cached under the package name and then shown.
	 */
	private void refreshAppContentInView() {
		if (mApp != null) {
			mView.setGameDescription(mApp.getDescription());
			mView.setGameName(mApp.getName());
			final ImageCache.DecodeCallback callback = new ImageCache.DecodeCallback() {
				public void handleResult(Bitmap result) {
					// The decode can finish after onDestroy has nulled mView, in which case the
					// result is dropped.
					if (mView != null) {
						mView.setGameBitmap(result);
					}
				}
			};
			Bitmap bitmap = mImageCache.get(AppsAdapter.CATALOG_IMAGE, mApp.getPackage());
			if (bitmap == null) {
				mImageCache.decodeAsync(new ImageCache.ImageDataProvider() {
					public byte[] getImageData() throws IOException {
						return mManager.getLocalRepository().getThumbnail(mApp.getID());
					}
				}, new ImageCache.DecodeCallback() {
					public void handleResult(Bitmap result) {
						if (result != null) {
							mImageCache.put(AppsAdapter.CATALOG_IMAGE, mApp.getPackage(), result);
							callback.handleResult(result);
						} else {
							Ln.e("Game Page bitmap for game %s is null!", mApp.getPackage());
						}
					}
				});
				return;
			}
			callback.handleResult(bitmap);
			return;
		}
		mActivityControlProvider.closeActivity();
		if ("launchEvent_gameNotification".equals(mLauchEvent)) {
			Ln.e("GamePageControllerImpl - App for package: %s was not found in repository, coming from notification - launching catalog instead.",
					mPackageName);
			mActivityControlProvider.startLocalActivity(Catalog.class);
		} else {
			Ln.e("GamePageControllerImpl - App for package: %s was not found in repository.", mPackageName);
		}
	}

	public static void setBundlePackageName(Bundle bundle, String packageName) {
		bundle.putString(PACKAGE_NAME_KEY, packageName);
	}

	private void showCatalog() {
		mAnalyticsManager.moreGamesMissionPage(mApp);
		Bundle bundle = new Bundle();
		bundle.putString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", "launchEvent_moreGames");
		mActivityControlProvider.startLocalActivity(Catalog.class, bundle);
	}

	/**
	 * Re-reads the record so that an install or removal is reflected. A failed read keeps the
	 * previous mApp.
	 */
	private void updateActionButtonState() {
		if (mPackageName != null) {
			try {
				mApp = mManager.getLocalRepository().getByPackage(mPackageName);
			} catch (IOException e) {/*Ignore*/}
			if ((mView != null) && (mApp != null)) {
				Ln.v("The app %s is %s, updating game page action button state.", mApp.getName(), mApp.getState().toString());
				// Only Installed maps to Play; every other state, Remote included, shows Install.
				mView.setActionButtonState(mApp.getState() == Application.State.Installed ? GamePageViewImpl.ActionButtonState.Play : GamePageViewImpl.ActionButtonState.Install);
			}
		}
	}

	/**
	 * Uses mApp rather than the argument. A Remote app goes through the market launch, and any
	 * other state is launched directly.
	 */
	public void launchApp(Application app) {
		if (mApp.getState() == Application.State.Remote) {
			mCatalogController.launchMarketAppAndStart(mApp);
		} else {
			mCatalogController.launchApp(mApp);
		}
	}

	public void onActionButtonClicked() {
		launchApp(mApp);
	}

	/**
	 * The view update is posted to the UI thread through the control provider.
	 */
	public void onChanged(IObservable<PackageStateEventArgs> observable, PackageStateEventArgs dataObject) {
		mActivityControlProvider.executeOnUiThread(new Runnable() {
			public void run() {
				updateActionButtonState();
			}
		});
	}

	public void onCreate(Bundle saveInstanceBundle) {
		MoDi injector = MoDi.getInjector(mContext);
		mManager = injector.getInstance(AppManager.class);
		mImageCache = injector.getInstance(ImageCache.class);
		mAnalyticsManager = injector.getInstance(IAnalyticsManager.class);
		mPackageStateReceiver = injector.getInstance(IPackageStateReceiverObservable.class);
		mPackageName = getBundlePackageName(saveInstanceBundle);

		// Returns before the try block, so mApp stays null and the view is never filled.
		if (StringUtils.isNullOrEmpty(mPackageName)) {
			Ln.e("GamePageControllerImpl : Package name is null or empty.");
			mActivityControlProvider.closeActivity();
			return;
		}
		try {
			mLauchEvent = saveInstanceBundle.getString("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY");
			mLaunchAction = saveInstanceBundle.getString("action");
			mApp = mManager.getLocalRepository().getByPackage(mPackageName);
			refreshAppContentInView();
			// A launch from the launcher logs "Desktop", and the mission-page event or the
			// show-game-page action logs "Missions"; any other event logs nothing.
			if ("launchEvent_gameFromLauncher".equals(mLauchEvent)) {
				mAnalyticsManager.launched("GamePage", "Desktop", mPackageName);
			} else if ("launchEvent_gameMissionPage".equals(mLauchEvent) || "norrolio.common.DalrodexSdk.SHOW_GAME_PAGE_ACTION".equals(mLaunchAction)) {
				mAnalyticsManager.launched("GamePage", "Missions", mPackageName);
			}
		} catch (IOException e) {
			Ln.e(e, "Failed getting app for package %s", mPackageName);
			mActivityControlProvider.closeActivity();
		}
	}

	public void onDestroy() {
		// With the view nulled, a late image callback sees null and skips the update.
		mActivityControlProvider = null;
		mView = null;
	}

	public void onLogoClicked() {
		showCatalog();
	}

	public void onMoreGamesClicked() {
		showCatalog();
	}

	public void onOrientationChanged() {
		updateActionButtonState();
		refreshAppContentInView();
	}

	/**
	 * Mirrors onResume, so view and package-state callbacks stop while the page is paused.
	 */
	public void onPause() {
		mView.removeListener(this);
		mPackageStateReceiver.unregisterObserver(this);
	}

	public void onResume() {
		mView.addListener(this);
		mPackageStateReceiver.registerObserver(this);
	}

	public void setActivityControlProvider(ActivityControlProvider controlProvider) {
		mActivityControlProvider = controlProvider;
		mCatalogController.setActivityControlProvider(controlProvider);
	}

	public void setView(IGamePageView view) {
		mView = view;
	}
}
