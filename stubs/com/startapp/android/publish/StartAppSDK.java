/*
 * Stand-in for the StartApp SDK's com.startapp.android.publish.StartAppSDK: init, with the app's
 * developer and application ids; with no network there is nothing to set up.
 */
package com.startapp.android.publish;

import android.app.Activity;

public class StartAppSDK {
    public static void init(Activity activity, String developerId, String appId, boolean adsEnabled) {
    }
}
