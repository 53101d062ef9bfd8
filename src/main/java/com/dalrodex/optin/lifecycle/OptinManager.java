/*
 * Runs the opt-in flow for an activity. showOptDialog shows the injected dialog when the
 * subscription service asks for it, and otherwise lets the service send any scheduled opt status.
 * addOptOutToOptionMenu hands the options menu to the injected opt-out view.
 */
package com.dalrodex.optin.lifecycle;

import android.app.Activity;
import android.view.Menu;

import com.dalrodex.optin.dialog.IOptInDialog;
import com.dalrodex.optin.dialog.IOptOutMenuView;
import com.dalrodex.optin.dialog.SubscriptionService;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.MoDi;

public class OptinManager {

	private SubscriptionService mSubService;
	private IOptInDialog mDialog;
	private IOptOutMenuView mOptOutMenu;
	private MoDi mInjector;

	@Inject
	public OptinManager(SubscriptionService subService, IOptInDialog dialog, IOptOutMenuView optOutMenu) {
		mSubService = subService;
		mDialog = dialog;
		mOptOutMenu = optOutMenu;
	}

	public void addOptOutToOptionMenu(Menu menu, Activity activity) {
		mOptOutMenu.addMenuItem(menu, activity);
	}

	public void showOptDialog(Activity activity) {
		// Only one branch runs per call, so the scheduled status is sent only on calls where no
		// dialog is shown.
		if (mSubService.shouldDisplayDialog()) {
			mDialog.show(activity);
		} else {
			mSubService.sendScheduledOptStatusIfNeed();
		}
	}
}
