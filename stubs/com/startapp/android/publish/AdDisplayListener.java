/*
 * Stand-in for the StartApp SDK's com.startapp.android.publish.AdDisplayListener: told what became
 * of an ad being shown.
 */
package com.startapp.android.publish;

public interface AdDisplayListener {
    void adDisplayed(Ad ad);

    void adHidden(Ad ad);

    void adClicked(Ad ad);

    void adNotDisplayed(Ad ad);
}
