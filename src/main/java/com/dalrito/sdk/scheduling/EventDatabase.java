/*
 * Process-wide SQLite helper over "pd.db" with two tables. PM holds pending events (owner id di,
 * condition code mc, trigger time mt, creation value mct, delay mtd), and CM holds a count value
 * per owner id. Receivers insert events, query them by owner and time bounds, read the earliest
 * times to set alarms, shift trigger times, and delete rows once they are delivered. getCount
 * returns -1 when no row exists.
 */
package com.dalrito.sdk.scheduling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrito.sdk.ErrorCode;
import com.dalrito.sdk.storage.ConditionBuilder;

import java.util.ArrayList;
import java.util.List;

public class EventDatabase extends SQLiteOpenHelper {
    private static EventDatabase instance = null;

    private EventDatabase(Context context) {
        super(context, "pd.db", null, 1);
    }

    /**
     * Creates the helper lazily and returns the same object on every call. The context passed on
     * later calls is ignored.
     */
    public static EventDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new EventDatabase(context);
        }
        return instance;
    }

    /**
     * Closes the open database but keeps the instance. The helper opens the database again on its
     * next getReadableDatabase or getWritableDatabase call.
     */
    public static void closeInstance() {
        if (instance != null) {
            instance.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both schemas are created in one transaction, so a failure in either rolls both back.
        db.beginTransaction();
        try {
            PendingSchema.create(db);
            CountSchema.create(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        try {
            PendingSchema.upgrade(db, oldVersion, newVersion);
            CountSchema.upgrade(db, oldVersion, newVersion);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores one pending event. duration is the owner id written to di, time goes to mt, uri to
     * mct and duration2 to mtd.
     */
    public void insertEvent(int duration, ErrorCode condition, long time, long uri, long duration2) {
        ContentValues values = new ContentValues();
        values.put("di", Integer.valueOf(duration));
        values.put("mc", Integer.valueOf(condition.getCode()));
        values.put("mt", Long.valueOf(time));
        values.put("mct", Long.valueOf(uri));
        values.put("mtd", Long.valueOf(duration2));
        getWritableDatabase().insert("PM", null, values);
    }

    public void setCount(int id, long count) {
        ContentValues values = new ContentValues();
        values.put("di", Integer.valueOf(id));
        values.put("cm", Long.valueOf(count));
        // Conflict mode 5 is SQLiteDatabase.CONFLICT_REPLACE: a row that clashes on a constraint
        // is replaced instead of raising an error.
        getWritableDatabase().insertWithOnConflict("CM", null, values, 5);
    }

    public void clearCount(int id) {
        getWritableDatabase().delete("CM", ConditionBuilder.intCondition("di", id), null);
    }

    /**
     * Returns the first matching cm value, or -1 when the id has no row.
     */
    public long getCount(int id) {
        Cursor cursor = getReadableDatabase().query(false, "CM", new String[]{"cm"}, ConditionBuilder.intCondition("di", id), null, null, null, null, null);
        try {
            if (cursor.moveToNext()) {
                return cursor.getLong(0);
            }
            return -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps each row to a PendingEvent in the column order _id, mc, mt, mct, mtd. The cursor is
     * closed even if reading fails.
     */
    private List getEvents(ConditionBuilder condition) {
        Cursor cursor = getReadableDatabase().query(false, "PM", new String[]{"_id", "mc", "mt", "mct", "mtd"}, condition.toString(), null, null, null, null, null);
        List result = new ArrayList();
        try {
            while (cursor.moveToNext()) {
                result.add(new PendingEvent(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2), cursor.getLong(3), cursor.getLong(4)));
            }
            return result;
        } finally {
            cursor.close();
        }
    }

    public List getEvents(int id) {
        return getEvents(ConditionBuilder.start().equalsInt("di", id));
    }

    /**
     * Matches events of id whose mct is at most uri. For example, uri 5000 matches mct 0 and mct
     * 5000 but not mct 5001.
     */
    public List getEventsCreatedAfter(int id, long uri) {
        return getEvents(ConditionBuilder.start().equalsInt("di", id).and().lessOrEqualLong("mct", uri));
    }

    /**
     * Matches events of id whose mt is at most time. ScheduledReceiver passes the current elapsed
     * realtime to pick the events already due.
     */
    public List getEventsTriggeredAfter(int id, long time) {
        return getEvents(ConditionBuilder.start().equalsInt("di", id).and().lessOrEqualLong("mt", time));
    }

    public boolean hasEvents(int id) {
        return exists("di", id);
    }

    public boolean hasConditionEvents(ErrorCode condition) {
        return exists("mc", condition.getCode());
    }

    /**
     * The limit "1" stops the query after one row, because only existence matters.
     */
    private boolean exists(String column, int id) {
        boolean found = false;
        Cursor cursor = getReadableDatabase().query(false, "PM", new String[]{"_id"}, ConditionBuilder.intCondition(column, id), null, null, null, null, "1");
        boolean hasRow;
        try {
            hasRow = cursor.moveToNext();
        } catch (Throwable th) {
            // Closes the cursor before rethrowing, so a failed read does not leak it.
            cursor.close();
            throw th;
        }
        if (hasRow) {
            found = true;
        }
        cursor.close();
        return found;
    }

    private long queryMin(int id, String column, long defaultValue) {
        Cursor cursor = getReadableDatabase().query(false, "PM", new String[]{"MIN(" + column + ")"}, ConditionBuilder.intCondition("di", id), null, null, null, null, null);
        try {
            // An aggregate without GROUP BY yields one row. With no matching events its MIN is
            // NULL, which maps to defaultValue.
            cursor.moveToNext();
            if (cursor.isNull(0)) {
                return defaultValue;
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    public long getFirstCreatedTime(int id) {
        return queryMin(id, "mct", -1);
    }

    public long getFirstTriggerTime(int id) {
        return queryMin(id, "mt", -1);
    }

    /**
     * Adds uri to mt on every row owned by id in one UPDATE. For example, mt 5000 with uri 300
     * becomes 5300. Both numbers are appended straight into the SQL text.
     */
    public void addTriggerTime(int id, long uri) {
        StringBuilder builder = new StringBuilder();
        builder.append("UPDATE ");
        builder.append("PM");
        builder.append(" SET ");
        builder.append("mt");
        builder.append('=');
        builder.append("mt");
        builder.append('+');
        builder.append(uri);
        builder.append(" WHERE ");
        builder.append("di");
        builder.append('=');
        builder.append(id);
        getWritableDatabase().execSQL(builder.toString());
    }

    public void deleteEvent(PendingEvent event) {
        getWritableDatabase().delete("PM", ConditionBuilder.intCondition("_id", event.getId()), null);
    }

    /**
     * Empties both tables in one transaction, so neither is cleared without the other.
     */
    public void clearAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("PM", null, null);
            db.delete("CM", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
