/*
 * View contract that adds an opt-out menu item and reports the chosen opt-in state.
 */
package com.dalrodex.optin.dialog;

import android.app.Activity;
import android.view.Menu;

public interface IOptOutMenuView {
	void addMenuItem(Menu menu, Activity activity);
	boolean getOptInStatus();
}
