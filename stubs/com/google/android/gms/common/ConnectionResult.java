/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the SUCCESS
 * code the kit compares against, and the type its connection-failed listener takes.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
