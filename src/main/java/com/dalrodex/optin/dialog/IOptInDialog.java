/*
 * View contract to show an opt-in dialog on an activity and dismiss it.
 */
package com.dalrodex.optin.dialog;

import android.app.Activity;

public interface IOptInDialog {
    void show(Activity activity);
    void dismiss();
}
