/*
 * Stand-in for the Millennial Media SDK's com.millennialmedia.android.MMLog: the SDK's log level;
 * the stand-in logs nothing.
 */
package com.millennialmedia.android;

public class MMLog {
    public static void setLogLevel(int level) {
    }
}
