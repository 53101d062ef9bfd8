/*
 * Replaces the calling thread's StrictMode thread policy with one permitting all operations.
 */
package com.dalrodex.utils;

import android.content.Context;
import android.os.StrictMode;

public class StrictModeDisabler {
	
	public static void disableStrictMode(Context context) {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	}

}
