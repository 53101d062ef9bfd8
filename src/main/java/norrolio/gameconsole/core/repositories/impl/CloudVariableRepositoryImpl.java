/*
 * Keeps per-game float variables in the SQLite table "CloudVariables", where each row holds a game
 * ID, a key and a value. Each public method takes its own readable or writable session from the
 * injected storage provider and closes it in a finally block. Writes run inside a transaction that
 * commits only once setTransactionSuccessful is reached, so an exception thrown earlier rolls the
 * change back. The single-key methods and clear lock on the instance monitor, while
 * getAllCloudValues and bulkUpdate do not.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.Hashtable;
import java.util.Map;

import norrolio.gameconsole.core.models.Application;
import norrolio.gameconsole.core.repositories.ICloudVariableRepository;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;

public class CloudVariableRepositoryImpl implements ICloudVariableRepository {

	/**
	 * Supplies the database sessions; each call opens a fresh session from it and closes that
	 * session before returning.
	 */
	protected IConsoleStorageProvider mStorageProvider;

	@Inject
	public CloudVariableRepositoryImpl(Context context,
			IConsoleStorageProvider storageProvider) {
		mStorageProvider = storageProvider;
	}

	@Override
	public void clear(Application game) {
		synchronized (this) {
			IDatabaseSession session = null;
			try {
				session = mStorageProvider.getWritableSession();
				SQLiteDatabase db = session.getDatabase();
				db.beginTransaction();
				db.delete("CloudVariables", AndroidUtils.usFormat(
						"%s = ?", "game_id"),
						new String[] { Long.toString(game.getID()) });
				// Marks the delete for commit; if the delete throws first, endTransaction in the
				// finally block rolls it back.
				db.setTransactionSuccessful();
			} finally {
				if (session != null) {
					try {
						// The inTransaction check skips endTransaction when the failure happened
						// before beginTransaction ran.
						if (session.getDatabase().inTransaction()) {
							session.getDatabase().endTransaction();
						}
					} finally {
						session.close();
					}
				}
			}
		}
	}

	@Override
	public void remove(Application game, String key) {
		synchronized (this) {
			IDatabaseSession session = null;
			try {
				session = mStorageProvider.getWritableSession();
				SQLiteDatabase db = session.getDatabase();
				db.beginTransaction();
				db.delete("CloudVariables", AndroidUtils.usFormat(
						"%s = ? AND %s = ?", "game_id",
						"key"), new String[] {
						Long.toString(game.getID()), key });
				db.setTransactionSuccessful();
			} finally {
				if (session != null) {
					try {
						if (session.getDatabase().inTransaction()) {
							session.getDatabase().endTransaction();
						}
					} finally {
						session.close();
					}
				}
			}
		}
	}

	/**
	 * A missing row is reported by throwing IllegalArgumentException rather than by returning a
	 * default value, so hasCloudValue is the non-throwing way to test for a key.
	 */
	@Override
	public float queryCloudValue(Application game, String key)
			throws IllegalArgumentException {
		synchronized (this) {
			IDatabaseSession session = null;
			Cursor cursor = null;
			try {
				session = mStorageProvider.getReadableSession();

				cursor = session.getDatabase().query(
						"CloudVariables",
						new String[] { "value" },
						AndroidUtils.usFormat("%s = ? AND %s = ?",
								"game_id",
								"key"),
						new String[] { Long.toString(game.getID()), key },
						null, null, null);

				// If several rows match, only the first one is read.
				if (cursor.moveToFirst()) {
					float result = cursor
							.getFloat(cursor
									.getColumnIndex("value"));
					return result;
				} else {
					throw new IllegalArgumentException(
							AndroidUtils
									.usFormat(
											"Key: '%s' is not present in application's storage [appId: %d]",
											key, game.getID()));
				}
			} finally {
				// The cursor is closed before the session, and the nested finally still closes the
				// session if cursor.close throws.
				try {
					if (cursor != null) {
						cursor.close();
					}
				} finally {
					if (session != null) {
						session.close();
					}
				}
			}
		}
	}

	@Override
	public boolean hasCloudValue(Application game, String key) {
		synchronized (this) {
			IDatabaseSession session = null;
			try {
				session = mStorageProvider.getReadableSession();
				SQLiteDatabase db = session.getDatabase();
				return hasCloudValueInternal(db, game, key);
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
	}

	@Override
	public void storeCloudValue(Application game, String key, float value) {
		synchronized (this) {
			IDatabaseSession session = null;
			try {
				session = mStorageProvider.getWritableSession();
				SQLiteDatabase db = session.getDatabase();
				db.beginTransaction();
				// The write goes through SQLite REPLACE, so whether an existing game and key row
				// is overwritten or duplicated depends on the table's unique constraints.
				internalReplace(db, game, key, value);
				db.setTransactionSuccessful();
			} finally {
				if (session != null) {
					try {
						session.getDatabase().endTransaction();
					} finally {
						session.close();
					}
				}
			}
		}
	}

	/**
	 * Builds a key-to-value map of one game's rows and returns an empty map when there are none.
	 * Hashtable rejects nulls, so a row with a NULL key throws NullPointerException.
	 */
	@Override
	public Map<String, Float> getAllCloudValues(Application app) {
		IDatabaseSession session = null;
		Cursor cursor = null;
		Map<String, Float> result = new Hashtable<String, Float>();
		try {
			session = mStorageProvider.getReadableSession();
			SQLiteDatabase db = session.getDatabase();
			cursor = db.query(
					"CloudVariables",
					new String[] { "key",
							"value" }, AndroidUtils
							.usFormat("%s = ?", "game_id"),
					new String[] { Long.toString(app.getID()) }, null, null,
					null);
			if (cursor.moveToFirst()) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String key = cursor.getString(cursor
							.getColumnIndex("key"));
					Float value = cursor.getFloat(cursor
							.getColumnIndex("value"));
					result.put(key, value);
					cursor.moveToNext();
				}
			}
		} finally {
			try {
				if (cursor != null) {
					cursor.close();
				}
			} finally {
				if (session != null) {
					session.close();
				}
			}
		}
		return result;
	}

	/**
	 * Writes each map entry with INSERT OR REPLACE in one transaction. It returns the number of
	 * entries executed; for example, a three-entry map gives 3 once the commit succeeds, and an
	 * empty map gives 0.
	 */
	@Override
	public int bulkUpdate(Application game, Map<String, Float> variables) {
		IDatabaseSession session = null;
		DatabaseUtils.InsertHelper inserter = null;
		int result = 0;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase database = session.getDatabase();

			inserter = new DatabaseUtils.InsertHelper(database,
					"CloudVariables");

			// Column indexes are looked up once and reused for every row bound in the loop.
			final int gameIdIndex = inserter
					.getColumnIndex("game_id");
			final int keyIndex = inserter
					.getColumnIndex("key");
			final int valueIndex = inserter
					.getColumnIndex("value");

			// A single transaction around the loop means one commit for the batch, and an
			// exception on any entry rolls back all of them.
			database.beginTransaction();

			for (Map.Entry<String, Float> entry : variables.entrySet()) {
				Ln.d("Batch updating cloud variable: %s::%s [%f]",
						game.getExternalId(), entry.getKey(), entry.getValue());
				// prepareForReplace makes the next execute an INSERT OR REPLACE instead of a plain
				// insert.
				inserter.prepareForReplace();
				inserter.bind(gameIdIndex, game.getID());
				inserter.bind(keyIndex, entry.getKey());
				// Unboxing a null map value here throws NullPointerException, which rolls back the
				// whole batch.
				inserter.bind(valueIndex, entry.getValue().floatValue());
				inserter.execute();
				result++;
			}
			Ln.d("Updated %d cloud values", result);
			database.setTransactionSuccessful();
		} finally {
			if (session != null) {
				try {
					if (session.getDatabase().inTransaction()) {
						session.getDatabase().endTransaction();
					}
					// The insert helper is closed after the transaction ends and before the
					// session is released.
					inserter.close();
				} finally {
					session.close();
				}
			}
		}
		return result;
	}

	/**
	 * Counts the rows that match the game and key, so true means at least one row exists.
	 */
	private boolean hasCloudValueInternal(SQLiteDatabase db,
			Application application, String key) {
		Cursor cursor = null;
		try {
			cursor = db.query("CloudVariables",
					new String[] { "COUNT(*)" },
					AndroidUtils.usFormat("%s = ? AND %s = ?",
							"game_id",
							"key"),
					new String[] { Long.toString(application.getID()), key },
					null, null, null);
			// COUNT(*) returns exactly one row, so the false branch only guards an empty cursor.
			if (cursor.moveToFirst()) {
				long count = cursor.getLong(0);
				return count > 0;
			} else {
				return false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private int internalReplace(SQLiteDatabase db, Application application,
			String key, float value) {
		ContentValues values = new ContentValues();
		values.put("game_id", application.getID());
		values.put("key", key);
		values.put("value", value);
		// SQLiteDatabase.replace returns the new row ID, or -1 on error, and the cast narrows it
		// to int.
		return (int) db.replace("CloudVariables", null, values);
	}

}
