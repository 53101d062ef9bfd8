package com.norrolio.notifications;

/**
 * Schedules and cancels the game's own local notifications.
 */
public interface IGameNotificationsManager {
	public void scheduleNotificationAlarm(IGameNotification gameNotification, long delay);

	/**
	 * Takes the id that IGameNotification.getId gave when it was scheduled.
	 */
	public void cancelNotificationAlarm(String id);
}
