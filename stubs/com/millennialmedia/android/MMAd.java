/*
 * Stand-in for the Millennial Media SDK's com.millennialmedia.android.MMAd: an ad, as handed to the
 * RequestListener.
 */
package com.millennialmedia.android;

public interface MMAd {
}
