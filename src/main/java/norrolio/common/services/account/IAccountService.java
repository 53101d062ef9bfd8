/*
 * Declares the game account API: client identity, per-app cloud float variables, coins,
 * experience, badges, missions, version checks and server sessions, plus the value types it
 * returns. Per-app operations declare ApplicationNotFoundException for when the running app cannot
 * be resolved. Coin spending is asynchronous: it returns a transaction id and reports later
 * through SpendCoinsCallback, using the SPEND_FAILURE codes as the error code. UserSession wraps a
 * user id, a token and an expiry time in epoch milliseconds, and it yields a cookie entry only
 * while it is valid.
 */
package norrolio.common.services.account;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.Ln;

import java.util.Date;
import java.util.Map;

import norrolio.gameconsole.core.models.Mission;

import org.json.JSONException;

public interface IAccountService
{
	/**
	 * These values are passed as the errorCode argument of SpendCoinsCallback.onSpendFailed.
	 */
	public static final int SPEND_FAILURE_NO_CONN = 0;
	public static final int SPEND_FAILURE_INVALID_AMOUNT = 1;	
	public static final int SPEND_FAILURE_INSUFFICIENT_FUNDS = 2;
	public static final int SPEND_FAILURE_INVALID_MISSIONS = 3;
	
	public static class ClientUserId
	{
		public static enum UserIdType
		{
			IMSI, AndroidId, GUID
		}
		
		/**
		 * Identity is the pair of type and id, so the same string under IMSI and under AndroidId
		 * compares unequal in equals.
		 */
		final UserIdType mType;
		final String mUserId;
		
		public ClientUserId(String userId, UserIdType type)
		{
			this.mType = type;
			this.mUserId = userId;
		}
		
		@Override
		public boolean equals(Object o)
		{
			boolean result = false;
			// The instanceof test already rejects null, so a null argument returns false here.
			if (!(o instanceof ClientUserId) || o == null) {
				return result;
			}
			ClientUserId other = (ClientUserId) o;
			if (mType.equals(other.mType) && mUserId.equals(other.mUserId))
			{
				result = true;
			}
			return result;
		}
		
		public UserIdType getType() {
			return mType;
		}
		
		public String getUserId() {
			return mUserId;
		}

		@Override
		public String toString() {
			return AndroidUtils.usFormat("%s - %s", mType, mUserId);
		}		
	}
	
	public static interface SpendCoinsCallback
	{
		/**
		 * Both methods receive the transaction id that spendCoins returned, so a caller can match
		 * a callback to its request.
		 */
		void onSpendCompleted(String transactionId, String reason);		
		void onSpendFailed(String transactionId, String reason, int errorCode);
	}
		
	/**
	 * Plain mutable holder; toString prints major, minor, build in that order, e.g. major 2, minor
	 * 5, build 17 gives "2.5.17".
	 */
	static class Version
	{	
		public int build;
		public int major;
		public int minor;
		
		@Override
		public String toString()
		{
			return AndroidUtils.usFormat("%d.%d.%d", this.major, this.minor, this.build);
		}
	}
	
	static class UserSession
	{
		private final String mUserId;
		private final String mToken;
		/**
		 * Absolute expiry time in epoch milliseconds, compared directly with new Date().getTime().
		 */
		private final long mTokenExpiration;
		public UserSession(String userId, String token, long tokenExpiration)
		{
			this.mUserId = userId;
			this.mToken = token;
			this.mTokenExpiration = tokenExpiration;
		}
		
		/**
		 * The comparison is >=, so the session already counts as expired at the exact expiry
		 * instant; an expiry of 0 is always expired.
		 */
		private boolean expired() {
			return new Date().getTime() >= mTokenExpiration;
		}
		
		/**
		 * Returns null for an invalid session; otherwise it returns a read-only entry keyed
		 * "MoCookie" whose value is read through getToken each time it is asked for.
		 */
		public Map.Entry<String, String> getMoCookie() 
		{
			Map.Entry<String,String> result = null;
			if (this.isValid())
			{
				result = new Map.Entry<String, String>()
				{

					@Override
					public String getKey()
					{
						return "MoCookie";
					}

					@Override
					public String getValue()
					{
						return UserSession.this.getToken();
					}

					@Override
					public String setValue(String object)
					{
						// The entry is read-only; any attempt to change the token through it
						// throws.
						throw new RuntimeException("No supported");						
					}					
				};
			}
			else
			{
				if (Ln.isDebugEnabled())
				{
					Ln.d("MoCookie will not be set - user session is invalid!");
				}	
			}
			
			return result;			
		}
				
		public String getToken() { return mToken;}
		
		public String getUserId() { return mUserId;}
		/**
		 * Valid only if the session has not expired and both the user id and the token are
		 * present; a session built from empty preferences fails all three checks.
		 */
		public boolean isValid()
		{
			return !expired() && mUserId != null && mToken != null;
		}
		
		@Override
		public String toString()
		{
			return AndroidUtils.usFormat("Valid=%b, UserId: %s, Token: %s, TokenExpiration: %s", this.isValid(), mUserId,mToken,new Date(mTokenExpiration));
		}
		
	}
	
	ClientUserId getClientUserId();	
	float getCloudVariable(String key) throws ApplicationNotFoundException;  
	void setCloudVariable(String key, float newValue) throws ApplicationNotFoundException;  
	
	Map<String, Float> getAllCloudVariables() throws ApplicationNotFoundException;
	void setAllCloudVariables(Map<String, Float> variables) throws ApplicationNotFoundException;
	
	void earnCoins(String coinsAltKeyId, int coinsAmount);
	/**
	 * Returns the transaction id that is later handed to the callback; see the implementation for
	 * what non-positive amounts return.
	 */
	String spendCoins(String coinsAltKeyId, String spendReason, int coinsAmount, SpendCoinsCallback callback);
	int queryCoinBalance(String coinsAltKeyId);	
	
	int getPlayerLevel();
	int getPlayerXp();

	boolean isBadgeUnlocked(String badgeId) throws ApplicationNotFoundException;
	boolean isBadgeEnabled(String badgeId);
	void unlockBadge(String badgeId) throws ApplicationNotFoundException;
	String getBadgeIdByGoogleAchievementId(String googleAchievementId) throws ApplicationNotFoundException ;
	String getGoogleAchievementIdByBadgeId(String badgeId) throws ApplicationNotFoundException;	
	Version getLatestGameVersion();
	boolean isUpdateMandatory();
	Iterable<Mission> getMissionsByCurrentApp() throws ApplicationNotFoundException;
	
	UserSession getCurrentUserSession();
	UserSession login(Countdown timeout) throws JSONException;
}
