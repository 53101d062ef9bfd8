/*
 * Adapts the binder interface IGameSocialServiceAndroid to IGameSocialService: each method passes
 * its arguments unchanged to the wrapped object and returns its result. Each RemoteException from
 * the wrapped call is rethrown as a ServiceException built from the message text alone. The static
 * adapt factory builds an instance and sets the wrapped object, which every later call goes
 * through. getCloudVar is the one method that adds checks of its own, turning the optional result
 * into either a value or an exception.
 */
package norrolio.gameconsole.services;

import android.content.Intent;
import android.os.RemoteException;

public class GameSocialService implements IGameSocialService{
	
	/**
	 * Set by adapt; every method calls through it, so it must be non-null before any method runs.
	 */
	private IGameSocialServiceAndroid mAndroidSocialService;

	/**
	 * Package-private factory; it rejects null up front, so a missing service fails here with
	 * IllegalArgumentException rather than later inside a call.
	 */
	static IGameSocialService adapt(IGameSocialServiceAndroid androidSocialService){
		
		if (androidSocialService == null){
			throw new IllegalArgumentException("androidSocialService cannot be null!");
		}
		GameSocialService retVal = new GameSocialService();
		retVal.mAndroidSocialService = androidSocialService;
		
		
		return retVal;
	}

	/**
	 * As in every forwarding method here, only RemoteException is translated; runtime exceptions
	 * from the wrapped call pass through unchanged.
	 */
	@Override
	public void unlockBadge(String badgeId) throws ServiceException {
		try {
			mAndroidSocialService.unlockBadge(badgeId);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public boolean isBadgeUnlocked(String badgeId) throws ServiceException {
		try {
			return mAndroidSocialService.isBadgeUnlocked(badgeId);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public boolean isBadgeEnabled(String badgeId) throws ServiceException {
		try {
			return mAndroidSocialService.isBadgeEnabled(badgeId);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void submitScore(int leaderboardId, int score) throws ServiceException {
		try {
			mAndroidSocialService.submitScore(leaderboardId, score);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public int getHighScore(int leaderboardId) throws ServiceException {
		try {
			return mAndroidSocialService.getHighScore(leaderboardId);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void setGameUID(String gameUID) throws ServiceException {
		try {
			mAndroidSocialService.setGameUID(gameUID);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void onGameExit() throws ServiceException {
		try {
			mAndroidSocialService.onGameExit();
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void earnCoins(int amount) throws ServiceException {
		try {
			mAndroidSocialService.earnCoins(amount);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public boolean spendCoins(int amount) throws ServiceException {
		try {
			return mAndroidSocialService.spendCoins(amount);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public int queryCoinBalance() throws ServiceException {
		try {
			return mAndroidSocialService.queryCoinBalance();
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public float getCloudVar(String key) throws KeyNotFoundException, ServiceException {
		// A null result from the remote side is reported as a service error, because the proxy
		// returns null when the reply has no object.
		try {
			ParcelableFloatResult result = mAndroidSocialService.getCloudVar(key);
			if (result == null) {
				throw new ServiceException("No result returned for cloud key \"" + key + "\"!");
			}
			
			// Any status other than 1 counts as a missing key: status 0, for example, raises
			// KeyNotFoundException, and only status 1 returns the value.
			if (result.getStatus() != 1) {
				throw new KeyNotFoundException("Given key \"" + key + "\" was not found in cloud!");
			}
			
			return result.getValue();
			
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	@Override
	public void setCloudVar(String key, float value) throws ServiceException {
		try {
			mAndroidSocialService.setCloudVar(key, value);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}

	/**
	 * The intent may be null; the proxy then sends a 0 flag instead of the intent, and the
	 * returned string may also be null.
	 */
	@Override
	public String getGameUidFromStartingIntent(Intent startIntent) throws ServiceException {
		try {
			return mAndroidSocialService.getGameUidFromStartingIntent(startIntent);
		} catch (RemoteException e) {
			throw new ServiceException(e.getMessage());
		}
	}
	
	
	
	
	
}
