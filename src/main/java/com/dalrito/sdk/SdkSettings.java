package com.dalrito.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;

import com.dalrito.sdk.storage.JsonPreferences;
import com.dalrito.sdk.storage.RecordLog;

/**
 * This manages app-specific settings for
 * {@link com.dalrito.sdk.SdkService}.
 */
public class SdkSettings {
	
	private final SharedPreferences prefs;
	private final boolean debugMode;
	private String appKey;
	private ServiceState state;
	
	/* * *********************************************************************
	 * Constructors
	 ***********************************************************************/
	
	/**
	 * Makes an object used to manage settings for {@link SdkService}.
	 * @param context a Context
	 * @param isDebugSet if true, then the state settings are ignored and
	 * everything is forced on
	 */
	public SdkSettings(Context context, boolean isDebugSet) {
		debugMode = isDebugSet;
		appKey = readAppKey(context);
		
		// The settings are read through a JsonPreferences file named "SD", not the "AKSD" file
		// used by the static methods.
		prefs = new JsonPreferences(context, "SD");
		// An "SS" value with no matching state makes fromValue throw, and the exception escapes
		// the constructor.
		state = ServiceState.fromValue(prefs.getInt("SS",
				ServiceState.UNSET.getValue()));
	}
	
	/* * *********************************************************************
	 * Static Methods
	 ***********************************************************************/
	
	/**
	 * This reads the application key in the app manifest.
	 * @param context a Context
	 * @return the application key or null is there is no app key
	 */
	public static String readAppKey(Context context) {
		final PackageManager pm = context.getPackageManager();
		String appKey;
		
		// Read the app key from the service component descriptor
		try {
			final ComponentName serviceName = new ComponentName(context,
					SdkService.class);
			final ServiceInfo serviceInfo = pm.getServiceInfo(serviceName,
					PackageManager.GET_META_DATA);
			if (serviceInfo == null) {
				appKey = null;
			} else {
				final Bundle metaData = serviceInfo.metaData;
				if (metaData == null) {
					appKey = null;
				} else {
					// The key comes from the SdkService entry's meta-data in the manifest; it is
					// null when the entry has no meta-data.
					appKey = metaData.getString("com.dalrito.appKey");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
		
		return appKey;
	}
	
	/**
	 * Stores the name of a class in the device settings.
	 * @param context a Context
	 * @param pushClass the class to store
	 * @throws SchedulingException if the class name cannot be saved
	 */
	public static void storeServiceClass(Context context, Class pushClass)
			throws SchedulingException {
		final String className = pushClass.getName();
		final SharedPreferences prefs = context.getSharedPreferences("AKSD",
				Context.MODE_PRIVATE);
		final String storedClassName = prefs.getString("PPC", null);
		// Writes only when the name changed, so an unchanged class costs no commit.
		if (storedClassName == null || !storedClassName.equals(className)) {
			final boolean result = prefs.edit().putString("PPC", className)
					.commit();
			if (!result) {
				throw new SchedulingException();
			}
		}
	}
	
	/**
	 * This loads the stored class from the device settings.  If no class is
	 * set or if it cannot be found, then a null reference is returned.
	 * @param context a Context
	 * @return the stored class or null if no such class can be found
	 */
	public static Class loadServiceClass(Context context) {
		Class pushClass;
		final SharedPreferences prefs = context.getSharedPreferences("AKSD",
				Context.MODE_PRIVATE);
		final String className = prefs.getString("PPC", null);
		if (className != null) {
			try {
				// A stored name whose class is gone (for example after a rename) is logged and
				// treated as unset.
				pushClass = Class.forName(className);
			} catch (ClassNotFoundException ex) {
				pushClass = null;
				RecordLog.log(54, 251, className);
			}
		} else {
			pushClass = null;
		}
		return pushClass;
	}
	
	
	/* * *********************************************************************
	 * Access Methods
	 ***********************************************************************/
	
	/**
	 * This returns the app key read from the app manifest.
	 * @return the key assigned to this app
	 */
	public String getAppKey() {
		return appKey;
	}
	
	/**
	 * Changes the SDK service state.  If the new state is the suspended
	 * state, then its end time is set to the given length of time from now.
	 * An unknown state value is replaced by {@link ServiceState#NORMAL}.  In
	 * debug mode the state is forced on and nothing is saved.
	 * @param newState the new SDK state
	 * @param duration a length of time in milliseconds that a suspended state
	 * will remain active
	 * @throws SchedulingException if the state cannot be saved
	 */
	public void setState(int newState, long duration)
			throws SchedulingException {
		if (debugMode) {
			// Debug mode ignores newState and duration and writes nothing, so the forced state
			// lasts only for this object.
			state = ServiceState.FORCED;
			return;
		}
		
		ServiceState tempState;
		try {
			tempState = ServiceState.fromValue(newState);
		} catch (IllegalArgumentException ex) {
			RecordLog.logExceptionWith(54, ex, 55);
			// An unknown value is logged and replaced by NORMAL rather than rejected.
			tempState = ServiceState.NORMAL;
		}
		
		final SharedPreferences.Editor prefEdit = prefs.edit();
		state = tempState;
		prefEdit.putInt("SS", state.getValue());
		if (state == ServiceState.SUSPENDED) {
			// Wall-clock time; with a duration of 60000 set at time T, "SOE" becomes T + 60000.
			// Other states leave the old "SOE" value in place.
			prefEdit.putLong("SOE", System.currentTimeMillis() + duration);
		}
		
		if (!prefEdit.commit()) {
			throw new SchedulingException();
		}
	}
	
	/**
	 * Gets the current SDK state.
	 * @return the current SDK state
	 */
	public ServiceState getState() {
		return state;
	}
	
	/**
	 * Gets the time at which the suspended SDK state ends.
	 * @return the time the suspended SDK state expires or 0 if no expiration
	 * time is set
	 */
	public long getStateEndTime() {
		return prefs.getLong("SOE", 0L);
	}
	
	/**
	 * Records when the service was last used and returns the old time.
	 * @return the previously recorded time the service was used
	 * @throws SchedulingException if the current time cannot be written
	 */
	public long recordLastUsed() throws SchedulingException {
		final long lastUsed = prefs.getLong("LKU", 0L);
		boolean result;
		// Stored as time since boot, so a value saved before a reboot is not comparable to the
		// current clock.
		result = prefs.edit().putLong("LKU", SystemClock.elapsedRealtime()).commit();
		if (!result) {
			throw new SchedulingException();
		}
		return lastUsed;
	}
}
