/*
 * Bridges the opt-out menu to the subscription service: it reads the stored status for the
 * checkbox, and it saves and sends the view's status on each change.
 */
package com.dalrodex.optin.dialog;

import com.dalrodex.utils.Inject;

public class OptOutMenuController {
	private SubscriptionService mSubService;
	private IOptOutMenuView mView;
	

	@Inject
	public OptOutMenuController(SubscriptionService subService) {
		mSubService = subService;
	}


	public void OnStateChanged() {
		mSubService.updateUserState(mView.getOptInStatus(), null);
	}


	public boolean getOptInStatus() {
		return mSubService.getOptInStatus();
	}


	public void setView(IOptOutMenuView view) {
		mView = view;
	}
}
