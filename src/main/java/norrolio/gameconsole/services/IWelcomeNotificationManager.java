package norrolio.gameconsole.services;

import norrolio.gameconsole.common.IProcessListener;
import norrolio.gameconsole.common.ProgressEventArgs;

/**
 * Fetches the welcome message shown in the catalog and remembers whether it was seen.
 */
public interface IWelcomeNotificationManager {
	/**
	 * Reports through the listener; the form without arguments returns the answer instead.
	 */
	public void checkForNewNotification(IProcessListener<ProgressEventArgs> listener);

	public boolean checkForNewNotification();

	public boolean isNewNotificationAvailable();

	public String getMessage();

	/**
	 * Marks the message as seen, so it is not new any more.
	 */
	public void deprecateMessage();
}
