/*
 * Stand-in for the Millennial Media SDK's com.millennialmedia.android.RequestListener: told how an
 * ad request went and when its overlay opens and closes.
 */
package com.millennialmedia.android;

public interface RequestListener {
    void MMAdRequestIsCaching(MMAd ad);

    void requestCompleted(MMAd ad);

    void requestFailed(MMAd ad, MMException e);

    void MMAdOverlayLaunched(MMAd ad);

    void MMAdOverlayClosed(MMAd ad);

    void onSingleTap(MMAd ad);
}
