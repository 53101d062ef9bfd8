/*
 * Stand-in for the console app (package dalrodex.norrolio.gameconsole.com, another program): its social
 * service norrolio.gameconsole.services.impl.SocialService, which games bind to through
 * SocialServiceFactory, and its cloud-variable provider
 * (content://norrolio.gameconsole.services.contentprovider.persistent), which SocialService2 reads.
 * They answer from what the games gave them: unlocked badges, high scores, the coin balance and cloud
 * variables, kept per game (the game UID set last), the cloud variables where both reach them, as the
 * console keeps them in its own storage. Every badge counts as enabled, as the console's account service
 * answers.
 */
package console;

import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import norrolio.gameconsole.services.IGameSocialServiceAndroid;
import norrolio.gameconsole.services.ParcelableFloatResult;
import norrolio.gameconsole.services.SocialServiceFactory;

public class ConsoleSocialService extends Service {

	/**
	 * Cloud variables, shared by the service and the provider: "cloud/<game>/<name>" for a game's own,
	 * "shared_cloud/<name>" for shared ones.
	 */
	private static final Map<String, Float> sCloud = new ConcurrentHashMap<String, Float>();

	private final Set<String> mUnlockedBadges = ConcurrentHashMap.newKeySet();
	private final Map<String, Integer> mHighScores = new ConcurrentHashMap<String, Integer>();
	private int mCoins;
	private String mGameUid;

	private final IGameSocialServiceAndroid.Stub mBinder = new IGameSocialServiceAndroid.Stub() {
		@Override
		public void unlockBadge(String badgeId) {
			mUnlockedBadges.add(mGameUid + "/" + badgeId);
		}

		@Override
		public boolean isBadgeUnlocked(String badgeId) {
			return mUnlockedBadges.contains(mGameUid + "/" + badgeId);
		}

		@Override
		public boolean isBadgeEnabled(String badgeId) {
			return true;
		}

		@Override
		public void submitScore(int leaderboardId, int score) {
			mHighScores.merge(mGameUid + "/" + leaderboardId, score, Math::max);
		}

		@Override
		public int getHighScore(int leaderboardId) {
			Integer score = mHighScores.get(mGameUid + "/" + leaderboardId);
			return score == null ? 0 : score;
		}

		@Override
		public void setGameUID(String gameUID) {
			mGameUid = gameUID;
		}

		@Override
		public void onGameExit() {
			mGameUid = null;
		}

		@Override
		public synchronized void earnCoins(int amount) {
			mCoins += amount;
		}

		@Override
		public synchronized boolean spendCoins(int amount) {
			if (amount > mCoins) {
				return false;
			}
			mCoins -= amount;
			return true;
		}

		@Override
		public synchronized int queryCoinBalance() {
			return mCoins;
		}

		@Override
		public ParcelableFloatResult getCloudVar(String key) {
			Float value = sCloud.get("cloud/" + mGameUid + "/" + key);
			return value == null ? new ParcelableFloatResult(0, ParcelableFloatResult.FALSE_RESULT)
					: new ParcelableFloatResult(value, ParcelableFloatResult.TRUE_RESULT);
		}

		@Override
		public void setCloudVar(String key, float value) {
			sCloud.put("cloud/" + mGameUid + "/" + key, value);
		}

		@Override
		public String getGameUidFromStartingIntent(Intent startingIntent) {
			return startingIntent == null ? null : startingIntent.getStringExtra(SocialServiceFactory.BUNDLED_PACKAGE_NAME_KEY);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** The console's cloud-variable provider: bulk inserts under cloud/<game> or shared_cloud, reads of shared_cloud/<name>. */
	public static class CloudProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public int bulkInsert(Uri uri, ContentValues[] values) {
			for (ContentValues value : values) {
				sCloud.put(uri.getPath().substring(1) + "/" + value.getAsString("name"), value.getAsFloat("value"));
			}
			return values.length;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"value"});
			Float value = sCloud.get(uri.getPath().substring(1));
			if (value != null) {
				cursor.addRow(new Object[] {value});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
