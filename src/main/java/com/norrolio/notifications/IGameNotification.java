package com.norrolio.notifications;

/**
 * A notification the game can have shown later on the device.
 */
public interface IGameNotification {
	/**
	 * The id that cancelNotificationAlarm takes to cancel this notification.
	 */
	public String getId();

	public String getTitle();

	public String getMessage();

	public String getIconName();

	public String getUrl();

	public boolean getRemoveOnLaunch();
}
