package norrolio.common.components.mailslot.impl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrodex.utils.Ln;

/**
 * The SQLite store of MailslotIntentService: the MAILSLOT table (name and optional category
 * filter) and the MESSAGE table (one row per queued message, in ID order).
 */
public class MailslotDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mailslot";
    /**
     * Raise this on any schema change and handle it in onUpgrade; onCreate runs only for a new
     * database.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * IF NOT EXISTS lets these statements run over tables that already exist.
     */
    private static final String CREATE_MAILSLOT_TABLE = "CREATE TABLE IF NOT EXISTS MAILSLOT ("
            + "NAME TEXT NOT NULL, "
            + "FILTER TEXT NULL);";

    /**
     * AUTOINCREMENT keeps IDs rising and never reused, so ID order follows insertion order.
     */
    private static final String CREATE_MESSAGE_TABLE = "CREATE TABLE IF NOT EXISTS MESSAGE ("
            + "ID INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "MAILSLOT TEXT NOT NULL, "
            + "CATEGORY TEXT, "
            + "DATA BLOB);";

    public MailslotDatabase(Context context, CursorFactory factory) {
        super(context, DATABASE_NAME, factory, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Ln.d("Creating mailslot tables");
        db.execSQL(CREATE_MAILSLOT_TABLE);
        db.execSQL(CREATE_MESSAGE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only one version exists so far.
    }
}
