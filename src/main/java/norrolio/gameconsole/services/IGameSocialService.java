/*
 * The calls a game makes into the console: badges by string id, scores per integer leaderboard, a
 * coin balance, and float cloud values by string key. Every one of the thirteen calls declares
 * ServiceException, so each can fail.
 */
package norrolio.gameconsole.services;

import android.content.Intent;

/**
 * The console app's social service as a game sees it: badges, scores, coins and cloud variables.
 */
public interface IGameSocialService {
	public void unlockBadge(String badgeId) throws ServiceException;

	public boolean isBadgeUnlocked(String badgeId) throws ServiceException;

	public boolean isBadgeEnabled(String badgeId) throws ServiceException;

	public void submitScore(int leaderboardId, int score) throws ServiceException;

	public int getHighScore(int leaderboardId) throws ServiceException;

	public void setGameUID(String gameUID) throws ServiceException;

	public void onGameExit() throws ServiceException;

	public void earnCoins(int amount) throws ServiceException;

	/**
	 * Returns a boolean, unlike earnCoins, so callers learn whether the spend went through.
	 */
	public boolean spendCoins(int amount) throws ServiceException;

	public int queryCoinBalance() throws ServiceException;

	/**
	 * The only call here that also declares KeyNotFoundException.
	 */
	public float getCloudVar(String key) throws KeyNotFoundException, ServiceException;

	public void setCloudVar(String key, float value) throws ServiceException;

	public String getGameUidFromStartingIntent(Intent startIntent) throws ServiceException;
}
