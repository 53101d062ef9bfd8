/*
 * Contract for opt-in state: whether to show the dialog, saving and sending the choice, resending
 * pending sends, and reading the stored status.
 */
package com.dalrodex.optin.dialog;

public interface SubscriptionService {
	static interface SubscriptionCallback {
		void onRegistrationCompleted(boolean result, String errorMsg);
	}

	boolean shouldDisplayDialog();
	void updateUserState(boolean optin, SubscriptionCallback regCallback);
	void sendScheduledOptStatusIfNeed();
	boolean getOptInStatus();
}
