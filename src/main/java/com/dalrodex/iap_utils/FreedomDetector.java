package com.dalrodex.iap_utils;

import android.content.Context;
import android.content.pm.PackageManager;

import com.dalrodex.utils.AppContextHolder;

/**
 * Tells whether Freedom, an app that fakes in-app purchases, is installed on the device; purchases
 * made while it is installed are reported as test purchases.
 */
public class FreedomDetector {

    private static final String FREEDOM_PACKAGE = "cc.madkite.freedom";

    public static boolean isFreedomUsed() {
        // Before the application context is held, Freedom is reported as absent.
        Context context = AppContextHolder.getApplicationContext();
        if (context == null) {
            return false;
        }

        try {
            // Only whether the package exists matters, so no info flags are asked for; a missing
            // package throws NameNotFoundException.
            context.getPackageManager().getPackageInfo(FREEDOM_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
