/*
 * Stand-in for the StartApp SDK's com.startapp.android.publish.Ad: an ad, as handed to the
 * listeners.
 */
package com.startapp.android.publish;

public abstract class Ad {
}
