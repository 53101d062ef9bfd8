package norrolio.gameconsole.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Factory interface to access the SocialService.
 * 
 * Provides utilities to establish a connection with a social service and perform 
 * actions on the service.
 */

public final class SocialServiceFactory {

	/**
	 * Called through the ServiceConnection, so both methods run on the main thread.
	 */
	public static interface IConnectionCallback {
		public void onServiceConnected(IGameSocialService service);
		public void onServiceDisconnected();
	}
    
    // Name of the DalroDex application as installed on the device.
    public static final String DALRODEX_PACKAGE_NAME = "dalrodex.norrolio.gameconsole.com";
    
    public static final String BUNDLED_PACKAGE_NAME_KEY = "norrolio.gameconsole.services.SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY";
    
    public static final String BUNDLED_LAUNCH_EVENT_KEY = "norrolio.gameconsole.services.SocialServiceFactory.LAUNCH_EVENT_KEY";
    
    public static final String LAUNCH_EVENT_EXIT_GAME = "launchEvent_exitGame";
    public static final String LAUNCH_EVENT_GAME_LAUNCHER = "launchEvent_gameFromLauncher";
    public static final String LAUNCH_EVENT_MORE_GAMES = "launchEvent_moreGames";
    public static final String LAUNCH_EVENT_GAME_NOTIFICATION = "launchEvent_gameNotification";
    public static final String LAUNCH_EVENT_MISSION_PAGE = "launchEvent_gameMissionPage";
    private static final String SERVICE_FULL_QUALIFIED_NAME = "norrolio.gameconsole.services.impl.SocialService";
    private static final String GAME_PAGE_ACTIVITY_CLASS = "norrolio.gameconsole.activities.GamePageActivity";
    public static final String CATALOG_ACTIVITY_CLASS = "norrolio.gameconsole.views.impl.Catalog";
    public static final String SHOW_GAME_PAGE_ACTION = "norrolio.gameconsole.services.SocialServiceFactory.SHOW_GAME_PAGE_ACTION";
    public static final String GAME_LAUNCH_SOURCE_EXTRA = "game.launch.source";
    
    // Cache the downloaded list of installed packages 
    private static ArrayList<PackageInfo> sInstalledPackagesListCache = new ArrayList<PackageInfo>();
    /**
     * Installed-package lists older than 15 seconds are fetched again.
     */
    private static final long IS_PACKAGE_INSTALLED_CACHE_LIFETIME_MS =  15 * 1000;
    
    // Last time the cached list of installed packages was downloaded
    private static long sLastTimeFetchedInstalledPackages = 0;
    
    // UID of the app hosting the game; defaults to the DalroDex package name.
    public static final String SPLICED_GAME_UID = DALRODEX_PACKAGE_NAME;
    
    // Convenience method for creating a catalog intent; the caller starts the activity with it.
    public static Intent buildCatalogIntent(final String gameUID, final String launchEvent) {
    	Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName(DALRODEX_PACKAGE_NAME, CATALOG_ACTIVITY_CLASS);
        intent.putExtra(BUNDLED_PACKAGE_NAME_KEY, gameUID);
        intent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, launchEvent);
        return intent;
    }
    
    public static Intent buildGamePageIntent(final String gameUID, final String launchEvent) {
        Intent intent = new Intent(SHOW_GAME_PAGE_ACTION);
        intent.setClassName(DALRODEX_PACKAGE_NAME, GAME_PAGE_ACTIVITY_CLASS);
        intent.putExtra(BUNDLED_PACKAGE_NAME_KEY, gameUID);
        intent.putExtra(BUNDLED_LAUNCH_EVENT_KEY, launchEvent);
        return intent;
    }
    
    /**
     * Shared by every caller, because the binding state is static: only one binding exists per
     * process.
     */
    private static ServiceConnection mServiceConnection = null;
    
    private static boolean mIsBound = false;
    
    /**
     * Returns a shortened version of the package name, containing only the app's name,
     * e.g., com.game1.angrybirds -> angrybirds 
     */
    public static String getShortenedPackageName(final String packageName) {
    	// A null name gives an empty string. A name with no dots is returned whole.
    	String shortName;
    	if (packageName == null) {
    		shortName = "";
    	} else {
        	String[] names = packageName.split("\\.");
    		shortName = names[names.length - 1];
    	}
    	
		return shortName;
    }
    
    /**
     * Binds to the DalroDex social service; the callback is notified on connect and disconnect.
     */
    public static final boolean getSocialService(final Context context, final IConnectionCallback connectionCallback) {
    	// When already bound this returns true straight away, and the new callback is ignored. The
    	// listener built on the first call keeps the first callback.
    	if (!mIsBound) {
    		// create a connection listener
    		if (mServiceConnection == null) {
    			mServiceConnection = new ServiceConnection() {
					public void onServiceConnected(ComponentName name, IBinder service) {
						// convert Binder into a service usable by the game platform 
						IGameSocialServiceAndroid ga = IGameSocialServiceAndroid.Stub.asInterface(service);
						IGameSocialService gameService = GameSocialService.adapt(ga);
						connectionCallback.onServiceConnected(gameService);
					}
					public void onServiceDisconnected(ComponentName name) {
						connectionCallback.onServiceDisconnected();
					}
    			};
    		}

	    	Intent i = new Intent();
	    	i.setClassName(DALRODEX_PACKAGE_NAME, SERVICE_FULL_QUALIFIED_NAME);
	    	// If binding fails, mIsBound stays false, so the next call tries again.
	    	mIsBound = context.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    	}
    	return mIsBound;
    }
    
    /**
     * Reports whether the target app requests the permission in its manifest, not whether it was
     * granted. Unknown packages give false.
     */
    public static boolean hasPermission(final Context context, final String targetAppPackageName, final String permission) {
        boolean hasPermission = false;
        
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(targetAppPackageName, PackageManager.GET_PERMISSIONS);
            if (pInfo.requestedPermissions != null) {
                for (String requestedPermission : pInfo.requestedPermissions) {
                    if (requestedPermission.equals(permission)) {
                        hasPermission = true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {}
        
        return hasPermission;
    }
    
	public static boolean isConnected(final Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// Connected if WiFi is up, or mobile data is up and not roaming.
			NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (wifi == null || !wifi.isConnected()) {
				NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				// Roaming mobile data counts as not connected.
				if (mobile == null || !mobile.isConnected() || mobile.isRoaming()) {
					return false;
				}
			}
			return true; // we have a connection
		}
		return false; // no connectivity manager - can't tell
	}
	
	public static boolean isPackageInstalled(final Context context, final String packageName) {
		boolean isPackageInstalled;
		if (packageName == null || context == null) {
			L.es("isPackageInstalled() got packageName or null context: context= %s packageName= %s", context, packageName);
			isPackageInstalled = false;
		} else if (packageName.equals(context.getPackageName())) {
			isPackageInstalled = true;
		} else { 
			// Locks the cache list itself so the check, refresh and scan happen as one step for
			// concurrent callers.
			synchronized (sInstalledPackagesListCache) {
			    // Check packagename in the installed-packages list
			    
			    // Check cache - re-download the latest package list if it's too old
			    if ((sInstalledPackagesListCache.size() == 0) || 
			        ((System.currentTimeMillis() - sLastTimeFetchedInstalledPackages) >= IS_PACKAGE_INSTALLED_CACHE_LIFETIME_MS)) {
	    	        
	    	        // The timestamp is set before fetching, so a null PackageManager still delays
	    	        // the next retry by the full lifetime.
	    	        sLastTimeFetchedInstalledPackages = System.currentTimeMillis();
	    	        
	    			PackageManager packageManager = context.getPackageManager();
	    			if (packageManager != null) {
	    				List<PackageInfo> packages = packageManager.getInstalledPackages(0);
	    				sInstalledPackagesListCache.clear();
	    				sInstalledPackagesListCache.addAll(packages);
	    			}
                }
				
				for (PackageInfo info : sInstalledPackagesListCache) {
					if (packageName.equals(info.packageName)) {
						return true;
					}
				}
				
				isPackageInstalled = false;
			}
		}
		
		return isPackageInstalled;
	}
	
	public static final void releaseSocialService(final Context context) {
    	if (mIsBound) {
    		// requesting service disconnect
    		context.unbindService(mServiceConnection);
    		// Cleared so the next getSocialService builds a listener that uses the caller's new
    		// callback.
    		mServiceConnection = null;
    		mIsBound = false;
    	}
    }
}
