package com.dalrodex.gcm.services;

import java.io.IOException;

/**
 * This is an object that is an historic repository of the 'Already Displayed' push msg data.
 * It also hold some key historical timestamps.
 */
public interface IPushMsgReporisotry {
	/**
	 * @return The timestamp of the last GCM msg successfully displayed to the player.
	 */
	long getLastDisplayedMsgDate();

	/**
	 * @return The date (since epoch), at which this implementation was first created.
	 * Should return a 'very old' date (i.e. Long.MAX) when nothing was stored.
	 */
	long getActivationTime();

	/**
	 * Set the activation time (see getActivationTime).
	 * This should only be set to the current time if it is found to be lower than what was stored.
	 * 
	 * @param currentTimeMillis The current timestamp that will become the activation time.
	 */
	void setActivationTime(long currentTimeMillis);

	/**
	 * Updates the time of the last displayed push msg.
	 * 
	 * @param currentTimeMillis The new timestamp of the last push msg.
	 */
	void setLastDisplayedMsgDate(long currentTimeMillis);

	/**
	 * The timestamp of the last GCM registration error. Could be zero or long old.
	 * 
	 * @return a long representing TS.
	 */
	long getLastRegisterGCMErrorTime();

	/**
	 * Set the time where the last error of GCM registration occurred.
	 * 
	 * @param timeInMillis A long representing TS.
	 */
	void setLastRegisterGCMErrorTime(long timeInMillis);

	/**
	 * Facility method to allow modification of the repository (open and release must always pair up)
	 */
	interface IHistoryModifier {
		/**
		 * @param msgId Checks if a given msgId has already successfully displayed.
		 */
		boolean hasId(String msgId) throws IOException;

		/**
		 * Commits a new GCM id (the Google ID) to repository history.
		 * 
		 * @param gcmId The GCM id that will be added to the repository.
		 */
		void storeId(String gcmId) throws IOException;

		/**
		 * Closes the history and releases indirect access to the locked resources.
		 */
		void release() throws IOException;
	}

	/**
	 * Opens the repository for modifications so the notifications already displayed can be
	 * written.
	 * 
	 * @return An object that can answer is msgId has already encountered, and to add new ID.
	 */
	IHistoryModifier open() throws IOException;
}
