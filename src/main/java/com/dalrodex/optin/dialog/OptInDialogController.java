/*
 * Handles the opt-in dialog's approval: it dismisses the view, then stores and sends an opt-in
 * with no callback.
 */
package com.dalrodex.optin.dialog;

import com.dalrodex.utils.Inject;

public class OptInDialogController {
	private IOptInDialog mView;
	private SubscriptionService mSubscriptionService;
	
	
	@Inject
	public OptInDialogController(SubscriptionService subService) {
		mSubscriptionService = subService;
	}
	
	
	/**
	 * Needs setView to have run first; OptInDialog's constructor does that.
	 */
	public void onApprovalClick() {
		mView.dismiss();
		mSubscriptionService.updateUserState(true, null);
	}
	
	
	public void setView(IOptInDialog view) {
		mView = view;
	}
}
