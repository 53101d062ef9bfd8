package norrolio.common.services.catalog.impl;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.catalog.ICatalogService;
import norrolio.common.services.notifications.PromotionActivity;
import norrolio.gameconsole.activities.GamePageActivity;
import norrolio.gameconsole.core.repositories.IAppRepository;
import norrolio.gameconsole.views.impl.Catalog;

public class CatalogServiceImpl implements ICatalogService {
	private final Application mApplication;
	private final IAppRepository mAppRepository;

	@Inject
	public CatalogServiceImpl(Application application, IAppRepository appRepository) {
		mApplication = application;
		mAppRepository = appRepository;
	}

	/**
	 * Returns an intent that will launch the Catalog UI inside your app.<br>
	 * In case the sdk is not bootstrapped properly, an intent for launching
	 * your app with a target activity is returned.
	 */
	@Override
	public Intent getCatalogIntent() {
		Intent intent = null;

		// Before bootstrap, open the host app's launch activity with the target class in an extra;
		// getTargetIntentFromLaunchIntent turns it back into a Catalog intent. Can return null if
		// the package has no launch activity.
		if (DalrodexSdk.isBootstrapped() == false) {
			// return an intent that will launch your launch activity with some
			// catalog flag.
			intent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
			if (intent != null) {
				intent.putExtra("target.activity", Catalog.class.getName());
			}
		} else {
			intent = new Intent(mApplication, Catalog.class);
		}
		return intent;
	}

	/**
	 * Returns an intent that will launch the game page of a specific app UI inside your app.<br>
	 * In case the sdk is not bootstrapped properly, an intent for launching
	 * your app with a target activity is returned.
	 */
	@Override
	public Intent getGamePageIntent(String packageName, String launchEvent) {
		Intent intent = null;

		// Same fallback as getCatalogIntent, with the launch event and package name carried in
		// extras. Can return null when the package has no launch activity.
		if (DalrodexSdk.isBootstrapped() == false) {
			// return an intent that will launch your launch activity with some
			// catalog flag.
			intent = mApplication.getPackageManager().getLaunchIntentForPackage(mApplication.getPackageName());
			if (intent != null) {
				intent.putExtra("target.activity", GamePageActivity.class.getName());
				// These key strings must match what the game page reads, in both branches.
				intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", launchEvent);
				intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", packageName);
			}
		} else {
			intent = new Intent(mApplication, GamePageActivity.class);
			if (intent != null) {
				intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY", launchEvent);
				intent.putExtra("norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY", packageName);
			}
		}
		return intent;
	}
	
	
	/**
	 * Returns an intent that will bring the promotion page that will launch the
	 * specified url.
	 */
	@Override
	public Intent getPromotionPageIntent(String url) {
		// The url travels under URL_BUNDLED_EXTRA, which PromotionActivity reads in onCreate.
		Bundle b = new Bundle();
		b.putString(PromotionActivity.URL_BUNDLED_EXTRA, url);
		Intent dummyIntent = new Intent(mApplication, PromotionActivity.class);
		dummyIntent.putExtras(b);
		return dummyIntent;
	}

	/**
	 * Converts a launch intent into an intent for the target activity it
	 * names. If no target activity is indicated in the launch intent, null is
	 * returned.
	 */
	@Override
	public Intent getTargetIntentFromLaunchIntent(Intent launchIntent) {
		if (launchIntent != null) {
			// Only intents built by the pre-bootstrap branches above carry this extra.
			String targetActivity = launchIntent.getStringExtra("target.activity");
			if (targetActivity != null) {
				Intent targetIntent = null;
				try {
					// An unknown class name is logged and yields null, the same as having no
					// target.
					Class<?> forName = Class.forName(targetActivity);
					targetIntent = new Intent(mApplication, forName);
					// Copies every launch extra, including "target.activity", so the game page
					// still receives its launch event and package name.
					targetIntent.putExtras(launchIntent);
					if (Ln.isDebugEnabled()) {
						Ln.d("Succesfully got target intent from launch intent: '%s'", targetActivity);
					}
				} catch (ClassNotFoundException e) {
					if (Ln.isDebugEnabled()) {
						Ln.e(e, "unable to find class for target activity: '%s'", targetActivity);
					}
				}
				return targetIntent;
			}
		}
		return null;
	}

	/**
	 * A repository IOException is reported as "not in catalog" rather than thrown.
	 */
	@Override
	public boolean isAppInCatalog(String packageName) {
		boolean res = false;
		try {
			if (mAppRepository.getByPackage(packageName) != null) {
				res = true;
			}
		} catch (IOException e) {
			// Do Nothing
		}
		return res;
	}
}
