package com.dalrito.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * This class records the version of the protocol supported by this SDK.
 */
public class SdkVersionPrefs {
	
	/**
	 * Reads the SDK support version from an extras bundle.
	 * @param extras a bundle that may carry the version
	 * @return the version stored in the bundle or null if the bundle has none
	 */
	public static Integer getVersion(Bundle extras) {
		// A missing key returns null, keeping "no version" apart from a stored 0.
		if ((extras == null) || !extras.containsKey("spv")) {
			return null;
		}
		return extras.getInt("spv", 0);
	}
	
	/**
	 * Adds an entry to a SharedPreferences file indicating the most recent version
	 * of the specification this SDK supports.
	 * @param context a Context
	 */
	public static void markProtocolSupported(Context context) {
		// Always records version 1; the result of commit is ignored, so a failed write goes
		// unnoticed.
		context.getSharedPreferences("spts", Context.MODE_PRIVATE).edit()
				.putInt("spv", 1).commit();
	}
	
	/**
	 * Adds a value to an extras bundle indicating the most recent version
	 * of the protocol supported by this SDK.
	 * @param context a context
	 * @param extras an extras bundle to update
	 */
	/* default */ static void putVersion(Context context, Bundle extras) {
		// Puts 0 when markProtocolSupported has never run.
		extras.putInt("spv", readVersion(context));
	}
	
	/**
	 * Gets the version of the protocol supported by this SDK.  This value is
	 * set in the shared preferences by calling
	 * {@link #markProtocolSupported(android.content.Context)}.
	 * @param context a Context
	 * @return the version of this protocol most recently supported by this SDK
	 * or 0 if none is set
	 */
	private static int readVersion(Context context) {
		final SharedPreferences settings = context.getSharedPreferences("spts",
				Context.MODE_PRIVATE);
		return settings.getInt("spv", 0);
	}
}
