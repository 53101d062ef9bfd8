/*
 * Stores the application context of whatever context setContext receives; getApplicationContext
 * returns null until setContext has been called.
 */
package com.dalrodex.utils;

import android.content.Context;

public class AppContextHolder {
    private static Context sAppContext;

    public static Context getApplicationContext() {
        return sAppContext;
    }

    public static void setContext(Context context) {
        AppContextHolder.sAppContext = context.getApplicationContext();
    }
}
