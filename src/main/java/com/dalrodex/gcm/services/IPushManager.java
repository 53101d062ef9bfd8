package com.dalrodex.gcm.services;

import com.dalrodex.utils.gcm.data.Message;

/**
 * This is the only API to the sub-module.  
 */
public interface IPushManager {
	/**
	 * Call this API to indicate that the software was started by the player (As opposed to started by this module).
	 */
	void onStartup();

	/**
	 * Add user created Message to PushMsgManager for normal behavior of showing notification
	 * when enabled.
	 * 
	 * @param msg The received Message
	 */
	void onMsgReceived(Message msg);

	/**
	 * Call this API when the user clicked an existing notification.
	 * 
	 * @param msg The Message of the clicked notification
	 */
	void onNotificationClicked(Message msg);
}
