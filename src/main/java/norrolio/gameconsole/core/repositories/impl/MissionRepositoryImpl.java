/*
 * Stores Mission records in the SQLite table "Missions", reached through sessions from the storage
 * provider, and tells registered observers about added, removed and updated missions through
 * ListChangedEventArgs. Reads query every column except the icon blob and turn each row into a
 * Mission with missionFromCursor. getMissionIcon fetches the icon bytes separately. Writes take a
 * writable session and run inside a transaction. Nested finally blocks then end any open
 * transaction and close the session, so the session is closed even if endTransaction throws. The
 * single-row, count and list methods synchronize on the instance; batchCreate and getMissionIcon
 * do not.
 */
package norrolio.gameconsole.core.repositories.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.DateUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import norrolio.common.mvc.BaseObservable;
import norrolio.common.mvc.IObserver;
import norrolio.common.mvc.ListChangedEventArgs;
import norrolio.gameconsole.core.models.Mission;
import norrolio.gameconsole.core.repositories.IConsoleStorageProvider;
import norrolio.gameconsole.core.repositories.IDatabaseSession;
import norrolio.gameconsole.core.repositories.IMissionRepository;

public class MissionRepositoryImpl implements IMissionRepository {
	/**
	 * Every column except "icon", so list queries do not load blobs. This array must contain each
	 * column that missionFromCursor looks up by name, because getColumnIndex returns -1 for a
	 * column the cursor lacks and the getter then fails.
	 */
	private static final String ALL_BUT_THUMB[] = { "after_desc", "badge_id",
		"before_desc", "creation_date", "game_external_id", "_id",
		"xp", "coins", "completed", "deprecated",
		"sort_order", "award_title", "award_subtitle", "award_desc", "title" };
	
	private IConsoleStorageProvider mStorageProvider;
	private BaseObservable<ListChangedEventArgs> mObservable;
	
	@Inject
	public MissionRepositoryImpl(Context context, IConsoleStorageProvider storageProvider) {
		mStorageProvider = storageProvider;
		mObservable = new BaseObservable<ListChangedEventArgs>();
	}
	
	/**
	 * Uses the caller's database rather than opening a session, so delete can read the row inside
	 * its own transaction. Returns null when no row has this _id. A ParseException from the stored
	 * creation date is rethrown as IOException with the same message. The cursor is closed here,
	 * but the session belongs to the caller.
	 */
	private Mission getInternal(SQLiteDatabase db, long missionId) throws IOException {
		Cursor c = null;
        try {
            c = db.query("Missions", ALL_BUT_THUMB, AndroidUtils.usFormat("%s = ?", "_id"),
            		new String[] { Long.toString(missionId) }, null, null, null);
            if (!c.moveToFirst()) {
                return null;
            }
            try {
                return missionFromCursor(c);
            } catch (ParseException ex) {
                throw new IOException(ex.getMessage());
            }
        } finally {
        	if (c != null)
        		c.close();
        }
	}

	/**
	 * Maps the cursor's current row. The completed and deprecated flags are stored as integers,
	 * and any nonzero value reads as true, matching the 1/0 written by valuesFromMission and
	 * batchCreate. A creation_date that DateUtils cannot parse throws ParseException.
	 */
	private static Mission missionFromCursor(Cursor c) throws ParseException {
        Mission res = new Mission();
        res.setAfterDesc(c.getString(c.getColumnIndex("after_desc")));
        res.setBadgeId(c.getString(c.getColumnIndex("badge_id")));
        res.setBeforeDesc(c.getString(c.getColumnIndex("before_desc")));
        res.setCreationDate(DateUtils.parseDate(c.getString(c.getColumnIndex("creation_date"))));
        res.setGameId(c.getString(c.getColumnIndex("game_external_id")));
        res.setID(c.getInt(c.getColumnIndex("_id")));
        res.setXp(c.getInt(c.getColumnIndex("xp")));
        res.setCoins(c.getInt(c.getColumnIndex("coins")));
        res.setCompleted(c.getInt(c.getColumnIndex("completed")) != 0);
        res.setDeprecated(c.getInt(c.getColumnIndex("deprecated")) != 0);
        res.setSortOrder(c.getInt(c.getColumnIndex("sort_order")));
        res.setAwardDialogTitle(c.getString(c.getColumnIndex("award_title")));
        res.setAwardDialogSubtitle(c.getString(c.getColumnIndex("award_subtitle")));
        res.setAwardDialogDescription(c.getString(c.getColumnIndex("award_desc")));
        res.setTitle(c.getString(c.getColumnIndex("title")));
        return res;
    }
	
	/**
	 * COUNT(*) always yields one row, so the 0 fallback only covers a cursor with no row.
	 */
	private int sizeInternal(SQLiteDatabase db) {
		Cursor c = null;
		try {
            c = db.query("Missions", new String[] {"COUNT(*)"}, null, null, null, null, null);
            if (!c.moveToFirst()) {
                return 0;
            }
            return c.getInt(0);
		} finally {
			if (c != null)
				c.close();
		}
	}
	
	@Override
	public List<Mission> batchCreate(Collection<Mission> missions) throws IOException {
		List<Mission> res = new ArrayList<Mission>();
		// Null or empty input returns a new empty list without opening a session, and no event is
		// sent.
		if (missions == null || missions.size() == 0)
			return res;
		
		IDatabaseSession session = null;
		try {
			session = mStorageProvider.getWritableSession();
			SQLiteDatabase db = session.getDatabase();
			db.beginTransaction();
			
			// The position of each name here fixes the 1-based bind index used in the loop below,
			// so adding or reordering a column means changing both places.
			final String columns[] = new String[] {
				"after_desc",
				"badge_id",
				"before_desc",
				"game_external_id",
				"xp",
				"coins",
				"creation_date",
				"completed",
				"deprecated",
				"sort_order",
				"award_title",
				"award_subtitle",
				"award_desc",
				"title",
				"icon"
			};
			// For these 15 columns this builds "after_desc, badge_id, ..., icon" and "?, ?, ...,
			// ?", each with 14 separators.
			StringBuilder bColumns = new StringBuilder();
			StringBuilder bValues = new StringBuilder();
			for(int i = 0; i < columns.length; i++) {
				bColumns.append(columns[i]);
				bValues.append("?");
				if (i < columns.length - 1) {
					bColumns.append(", ");
					bValues.append(", ");
				}
			}
			// Compiled once and reused for every mission. clearBindings at the end of each pass
			// stops a value from one mission carrying over to the next.
			SQLiteStatement statement = db.compileStatement(AndroidUtils.usFormat("INSERT INTO %s (%s) VALUES (%s)", 
					"Missions", bColumns.toString(), bValues.toString()));
			for(Mission item : missions) {
				// SQLiteStatement.bindString rejects null, so every string getter bound here must
				// return a non-null value.
				statement.bindString(1, item.getAfterDesc());
				statement.bindString(2, item.getBadgeId());
				statement.bindString(3, item.getBeforeDesc());
				statement.bindString(4, item.getGameId());
				statement.bindLong(5, item.getXp());
				statement.bindLong(6, item.getCoins());
				statement.bindString(7, DateUtils.formatDate(item.getCreationDate()));
				statement.bindLong(8, item.isCompleted() ? 1 : 0);
				statement.bindLong(9, item.isDeprecated() ? 1 : 0);
				statement.bindLong(10, item.getSortOrder());
				statement.bindString(11, item.getAwardDialogTitle());
				statement.bindString(12, item.getAwardDialogSubtitle());
				statement.bindString(13, item.getAwardDialogDescription());
				statement.bindString(14, item.getTitle());
				// bindObjectToProgram chooses the binding from the value's type, so a null icon
				// stores NULL and a byte array stores a blob.
				DatabaseUtils.bindObjectToProgram(statement, 15, item.getTransientIcon());
				
				// executeInsert returns -1 when the row was not inserted. That mission is logged
				// and left out of the result, and the loop goes on with the rest.
				long id = statement.executeInsert();
				if (id == -1) {
					Ln.e("There has been an error inserting the mission: %s", item.toString());
				} else {
					// The returned copy carries the new row id, and setIcon(null) is called on it.
					// The caller's object is not changed.
					final Mission clone = new Mission();
					clone.copyFrom(item);
					clone.setID(id);
					clone.setIcon(null);
					res.add(clone);
				}
				statement.clearBindings();
			}
			statement.close();
			// Without this call, endTransaction in the finally block rolls back every row inserted
			// in this batch. An exception at any earlier step therefore discards the whole batch.
			db.setTransactionSuccessful();
		} finally {
			if (session != null) {
				try {
					// Checks inTransaction so endTransaction is not called when beginTransaction
					// was never reached.
					if (session.getDatabase().inTransaction())
						session.getDatabase().endTransaction();
				} finally {
					session.close();
				}
			}
		}
		// Only reached after the commit, so rows removed by a rollback are never announced.
		if (res.size() > 0) {
			final ListChangedEventArgs args = new ListChangedEventArgs(ListChangedEventArgs.Action.Add, 0, res.size(), res);
			mObservable.notifyObservers(args);
		}
		return res;
	}

	@Override
	public void batchUpdate(Collection<Mission> missions) throws IOException {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public Mission create(Mission mission) throws IOException {
		// Works on a copy so the caller's mission keeps its fields. db.insert returns -1 on
		// failure, and the returned copy then carries -1 as its id.
		synchronized (this) {
			final Mission clone = new Mission();
			clone.copyFrom(mission);
			IDatabaseSession session = null;
			try {
				session = mStorageProvider.getWritableSession();
				SQLiteDatabase db = session.getDatabase();
				db.beginTransaction();
				
				final ContentValues values = new ContentValues();
				valuesFromMission(clone, values);
				clone.setID(db.insert("Missions", null, values));
				
				// The count is read inside the same transaction after the insert, so it includes
				// the new row. With 4 existing rows, the event carries 5.
				final ListChangedEventArgs args = new ListChangedEventArgs(ListChangedEventArgs.Action.Add, sizeInternal(db), clone);
				mObservable.notifyObservers(args);
				// This follows notifyObservers, so an exception thrown while notifying skips it
				// and the insert is rolled back.
				db.setTransactionSuccessful();
			} finally {
				if (session != null) {
					try {
						if (session.getDatabase().inTransaction())
							session.getDatabase().endTransaction();
					} finally {
						session.close();
					}
				}
			}
			return clone;
		}
	}

	@Override
	public void delete(long id) throws IOException {
		synchronized (this) {
			IDatabaseSession session = null;
			try {
				session = mStorageProvider.getWritableSession();
				SQLiteDatabase db = session.getDatabase();
				db.beginTransaction();
				
				// The row is read before deleting it so the Remove event can carry the mission. An
				// unknown id deletes nothing and sends no event.
				final Mission mission = getInternal(db, id);
				db.delete("Missions", AndroidUtils.usFormat("%s = ?", "_id"), 
						new String[] { Long.toString(id) });
				if (mission != null) {
					final ListChangedEventArgs args = new ListChangedEventArgs(ListChangedEventArgs.Action.Remove, -1, mission);
					mObservable.notifyObservers(args);
				}
				db.setTransactionSuccessful();
				return;
			} finally {
				if (session != null) {
					try {
						if (session.getDatabase().inTransaction())
							session.getDatabase().endTransaction();
					} finally {
						session.close();
					}
				}
			}
		}
	}

	@Override
	public Mission get(long macAddressId) throws IOException {
		synchronized (this) {
			IDatabaseSession session = null;
			try {
				session = mStorageProvider.getReadableSession();
				// Returns null when no mission has this id.
				return getInternal(session.getDatabase(), macAddressId);
			} finally {
				if (session != null)
					session.close();
			}
		}
	}

	@Override
	public Mission get(String forGame, String forBadge) throws IOException {
		synchronized (this) {
			IDatabaseSession session = null;
			Cursor c = null;
            try {
            	session = mStorageProvider.getReadableSession();
                // Both the game id and the badge id must match. If several rows match, only the
                // first one returned by the cursor is used.
                c = session.getDatabase().query("Missions", ALL_BUT_THUMB,
                        AndroidUtils.usFormat("%s = ? AND %s = ?", "game_external_id", "badge_id"),
                		new String[] { forGame, forBadge }, null, null, null);
                if (!c.moveToFirst()) {
                    return null;
                }
                try {
                    return missionFromCursor(c);
                } catch (ParseException ex) {
                    throw new IOException(ex.getMessage());
                }
            } finally {
            	try {
            		if (c != null)
            			c.close();
            	} finally {
            		if (session != null)
            			session.close();
            	}
            }
		}
	}

	@Override
	public List<Mission> getAll() throws IOException {
		synchronized (this) {
			IDatabaseSession session = null;
			// There is no ORDER BY, so rows come back in SQLite's order, not by sort_order. A
			// single unparsable creation date fails the whole call.
			List<Mission> result = new LinkedList<Mission>();
			Cursor c = null;
			try {
				session = mStorageProvider.getReadableSession();
				c = session.getDatabase().query("Missions", ALL_BUT_THUMB,
						null, null, null, null, null);
				if (c.moveToFirst()){
					do {
						try {
							final Mission m = missionFromCursor(c);
							result.add(m);
						} catch (ParseException e) {
							throw new IOException(e.getMessage());
						}
					} while (c.moveToNext());
				}
				return result;
			} finally {
				try {
					if (c != null)
						c.close();
				} finally {
					if (session != null)
						session.close();
				}
			}
		}
	}

	@Override
	public List<Mission> getAll(boolean includeDeprecated) throws IOException {
		synchronized (this) {
			// Loads all rows and then filters in memory. The nested getAll call locks the same
			// monitor, which Java allows because synchronized locks are reentrant.
			List<Mission> missions = getAll();
			if (!includeDeprecated) {
				for (Iterator<Mission> it = missions.iterator(); it.hasNext();) {
					if (it.next().isDeprecated())
						it.remove();
				}
			}
			return missions;
		}
	}

	@Override
	public byte[] getMissionIcon(long forMission) throws IOException {
		// Returns null when no row has this id or when its icon is NULL. Any exception is logged
		// and replaced by an IOException naming the id.
		IDatabaseSession session = null;
		Cursor c = null;
		byte bytes[] = null;
		try {
			session = mStorageProvider.getReadableSession();
			c = session.getDatabase().query("Missions", new String[] { "icon" }, 
					AndroidUtils.usFormat("%s = ?", "_id"), new String[] { Long.toString(forMission) }, null, null, null, null);
			if (c.moveToFirst()) {
				bytes = c.getBlob(c.getColumnIndex("icon"));
				// Logs -1 as the size when the stored icon is NULL.
				Ln.d("Got mission icon (%d bytes)", bytes != null ? bytes.length : -1);
			}
		} catch (Exception e) {
			Ln.e(e);
			throw new IOException(AndroidUtils.usFormat("Cannot read the entry of id %d", forMission));
		} finally {
			if (c != null && !c.isClosed())
				c.close();
			if (session != null)
				session.close();
		}
		return bytes;
	}

	@Override
	public void registerObserver(IObserver<ListChangedEventArgs> observer) {
		mObservable.registerObserver(observer);
	}

	@Override
	public int size() throws IOException {
		synchronized (this) {
			IDatabaseSession session = null;
			try {
				session = mStorageProvider.getReadableSession();
				return sizeInternal(session.getDatabase());
			} finally {
				if (session != null)
					session.close();
			}
		}
	}

	@Override
	public void unregisterObserver(IObserver<ListChangedEventArgs> observer) {
		mObservable.unregisterObserver(observer);
	}

	@Override
	public void update(Mission mission) throws IOException {
		synchronized (this) {
			IDatabaseSession session = null;
			try {
				// Matches the row by the mission's id and does not check how many rows changed. An
				// unknown id updates nothing, but the Update event is still sent.
				session = mStorageProvider.getWritableSession();
				SQLiteDatabase db = session.getDatabase();
				db.beginTransaction();
				
				final Mission clone = new Mission();
				clone.copyFrom(mission);
				
				ContentValues values = new ContentValues();
				// Because the icon is only put when present, an update without an icon leaves the
				// stored icon as it was.
				valuesFromMission(clone, values);
				db.update("Missions", values, AndroidUtils.usFormat("%s = ?", "_id"),
						new String[] {Long.toString(clone.getID()) });
				
				final ListChangedEventArgs args = new ListChangedEventArgs(ListChangedEventArgs.Action.Update, -1, clone);
				mObservable.notifyObservers(args);
				db.setTransactionSuccessful();
			} finally {
				if (session != null) {
					try {
						if (session.getDatabase().inTransaction())
							session.getDatabase().endTransaction();
					} finally {
						session.close();
					}
				}
			}
		}
	}

	/**
	 * Shared by create and update. Booleans are written as 1 or 0, and the creation date as text
	 * from DateUtils.formatDate.
	 */
	protected void valuesFromMission(Mission mission, ContentValues values) {
		values.put("after_desc", mission.getAfterDesc());
		values.put("badge_id", mission.getBadgeId());
		values.put("before_desc", mission.getBeforeDesc());
		values.put("game_external_id", mission.getGameId());
		values.put("xp", mission.getXp());
		values.put("coins", mission.getCoins());
		values.put("creation_date", DateUtils.formatDate(mission.getCreationDate()));
		values.put("completed", mission.isCompleted() ? 1 : 0);
		values.put("deprecated", mission.isDeprecated() ? 1 : 0);
		values.put("sort_order", mission.getSortOrder());
		values.put("award_title", mission.getAwardDialogTitle());
		values.put("award_subtitle", mission.getAwardDialogSubtitle());
		values.put("award_desc", mission.getAwardDialogDescription());
		values.put("title", mission.getTitle());
		
		// The icon column is only written when an icon is present
		if (mission.getTransientIcon() != null) {
			values.put("icon", mission.getTransientIcon());
		}
	}
}
