/*
 * Keeps events in a SQLite table until they are sent. add stores a row holding the type's ordinal
 * and the payload. load reads the oldest rows of one type in row-id order. delete removes the rows
 * the endpoint took, all in one transaction. ErrorReporter calls load and then delete in a loop
 * until load comes back empty, and all callers share one helper per application context.
 */
package com.dalrito.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the events (table EV in ev.db: type t, payload d) until they are sent.
 */
public class EventStore extends SQLiteOpenHelper {
	private static EventStore instance = null;

	private final Context context;

	private EventStore(Context context) {
		super(context, "ev.db", null, 1);
		this.context = context;
	}

	public static synchronized EventStore getInstance(Context context) {
		final Context appContext = context.getApplicationContext();
		// A different application context gets a new helper, so a stale context is never kept.
		if (instance == null || instance.context != appContext)
			instance = new EventStore(appContext);
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE EV (_id INTEGER PRIMARY KEY AUTOINCREMENT, t INTEGER NOT NULL, d TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only version 1 exists.
	}

	public void add(EventType type, String payload) {
		ContentValues values = new ContentValues();
		// The type is stored as its ordinal and load queries by that same ordinal, so reordering
		// EventType would mix up rows kept before the change.
		values.put("t", Integer.valueOf(type.ordinal()));
		values.put("d", payload);
		getWritableDatabase().insert("EV", null, values);
	}

	/**
	 * @return the oldest kept events of a type, at most limit of them (0: all), by row id
	 */
	public Map<Long, String> load(EventType type, int limit) {
		// A LinkedHashMap keeps the query's _id order, so the oldest events come first and keySet
		// holds exactly the ids to pass to delete.
		Map<Long, String> events = new LinkedHashMap<Long, String>();
		// A limit of 0 or less gives a null LIMIT and returns every row of the type; a limit of 50
		// returns at most 50.
		Cursor cursor = getReadableDatabase().query("EV", new String[]{"_id", "d"}, "t=?",
				new String[]{Integer.toString(type.ordinal())}, null, null, "_id",
				limit > 0 ? Integer.toString(limit) : null);
		try {
			while (cursor.moveToNext())
				events.put(Long.valueOf(cursor.getLong(0)), cursor.getString(1));
		} finally {
			cursor.close();
		}
		return events;
	}

	public void delete(Set<Long> ids) {
		SQLiteDatabase db = getWritableDatabase();
		// Without setTransactionSuccessful, endTransaction rolls back every delete of the batch,
		// so a failure keeps the whole batch; an empty set commits nothing.
		db.beginTransaction();
		try {
			for (Iterator<Long> it = ids.iterator(); it.hasNext(); )
				db.delete("EV", "_id=?", new String[]{it.next().toString()});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
