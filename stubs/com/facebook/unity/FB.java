/*
 * Stand-in for the Facebook Unity SDK's bridge class com.facebook.unity.FB, with only SetIntent,
 * which the FBUnityPlayer activities call: it keeps the intent it is given, as the bridge keeps the
 * activity's current intent for the game's Facebook calls.
 */
package com.facebook.unity;

import android.content.Intent;

public class FB {
    private static Intent sIntent;

    public static void SetIntent(Intent intent) {
        sIntent = intent;
    }
}
