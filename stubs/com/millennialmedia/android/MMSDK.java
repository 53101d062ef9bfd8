/*
 * Stand-in for the Millennial Media SDK's com.millennialmedia.android.MMSDK: initialize, which with
 * no network has nothing to set up.
 */
package com.millennialmedia.android;

import android.content.Context;

public class MMSDK {
    public static void initialize(Context context) {
    }
}
