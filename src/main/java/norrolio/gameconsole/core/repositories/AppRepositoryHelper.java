/*
 * Opens the SQLite database "datastorage" at schema version 7 and builds its Apps, Categories,
 * AppsToCategories, Missions and CloudVariables tables. onUpgrade migrates a version 4, 5 or 6
 * database one step at a time and rebuilds everything from any other version. Callers get database
 * access only through sessions: getWritableSession or getReadableSession takes the session lock,
 * waiting at most 60 seconds, and the returned DatabaseSession releases it on close. Every opened
 * session must therefore be closed once. A second, independent lock is handed out by getSyncLock.
 */
package norrolio.gameconsole.core.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.Ln;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AppRepositoryHelper extends SQLiteOpenHelper implements
		IConsoleStorageProvider {
	// update version of database here - you must do this in order to
	// have onUpgrade called so that old db will be migrated to new one.
	private static final int DATABASE_VERSION = 7;

	/**
	 * The lock is held from the moment a session is handed out until DatabaseSession.close. It is
	 * reentrant, so one thread may nest sessions, but it must close each of them to fully release
	 * the lock.
	 */
	private final ReentrantLock mSessionLock = new ReentrantLock();
	/**
	 * Handed to callers through getSyncLock; nothing in this class locks it.
	 */
	private final Lock mSyncLock = new ReentrantLock();
	/**
	 * Thread and stack of the last successful acquireLock, used only to build the deadlock
	 * message. It is not cleared when the lock is released.
	 */
	private LockOwnerInfo mLockOwnerInfo;
	
	/**
	 * How many seconds acquireLock waits for the session lock before reporting a deadlock.
	 */
	private static final int DEADLOCK_THRESHOLD_SECS = 60;
	/**
	 * This new column matches the one the version 6 step of onUpgrade adds to older databases.
	 * Both package and external_id must be unique across apps.
	 */
	private static final String CREATE_APPS_TABLE = "create table if not exists Apps ("
			+ "_id integer primary key autoincrement, "
			+ "appname text not null, "
			+ "apkpath text not null, "
			+ "package text not null unique, "
			+ "thumnail BLOB, "
			+ "state text not null, "
			+ "free int not null, "
			+ "lastused long not null, "
			+ "description text not null, "
			+ "sort_order integer not null, "
			+ "external_id text not null unique, "
			+"new integer not null);";
			
	private static final String CREATE_CATEGORIES_TABLE = "create table if not exists Categories ("
			+ "_id integer primary key autoincrement, "
			+ "catname text not null unique);";

	/**
	 * A snapshot of the thread that last took the session lock. The exception serves only as a
	 * holder of that thread's stack trace.
	 */
	public static class LockOwnerInfo {
		private final String mThreadName;
		private final long mThreadId;
		private final Exception mException;

		public LockOwnerInfo(Exception exception, String threadName,
				long threadId) {
			mException = exception;
			mThreadName = threadName;
			mThreadId = threadId;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Lock owner: ");
			sb.append(mThreadName);
			sb.append(" thread id= ");
			sb.append(mThreadId);
			sb.append("\nStack Trace:\n\n");
			// Each stack frame goes on its own tab-indented line.
			StackTraceElement[] stackTrace = mException.getStackTrace();
			for (StackTraceElement stackTraceElement : stackTrace) {
				sb.append(AndroidUtils.usFormat("\t%s\n", stackTraceElement.toString()));
			}

			return sb.toString();
		}

	}
	
	@Inject
	public AppRepositoryHelper(Context context) {
		super(context, "datastorage", null, DATABASE_VERSION);

		Ln.d("Creating AppRepositoryHelper; version: %d", DATABASE_VERSION);
	}

	/**
	 * On timeout this throws a RuntimeException that names the last recorded owner, or
	 * NoOwnerInfo, together with the waiting thread's id. An interrupt while waiting also becomes
	 * a RuntimeException, with no message.
	 */
	private final void acquireLock()
	{
		try {
			if(!mSessionLock.tryLock(DEADLOCK_THRESHOLD_SECS, TimeUnit.SECONDS)){				
				String ownerInfo = "NoOwnerInfo";
				if(mLockOwnerInfo != null){
					ownerInfo = mLockOwnerInfo.toString();
				}
				throw new RuntimeException(AndroidUtils.usFormat("!###DEADLOCK###!, %s, my thread: %d", ownerInfo, Thread.currentThread().getId()));
			}else{
				// capture the current stack so a later deadlock report can show who holds the lock
				try{
					throw new Exception();
				}catch(Exception e){
					mLockOwnerInfo = new LockOwnerInfo(e, Thread.currentThread().getName(), Thread.currentThread().getId());
				}
			}
		} catch (InterruptedException e) {			
			throw new RuntimeException();
		}
		
	}
	
	@Override
	public final IDatabaseSession getWritableSession(){
		acquireLock();
		try {
			return new DatabaseSession(super.getWritableDatabase());
		} catch (RuntimeException e) {
			mSessionLock.unlock();
			throw e;
		}
	}
	
	@Override
	public final IDatabaseSession getReadableSession(){
		// Follows the same lock rules as getWritableSession.
		acquireLock();
		try {
			return new DatabaseSession(super.getReadableDatabase());
		} catch (RuntimeException e) {
			mSessionLock.unlock();
			throw e;
		}
	}	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Ln.v("MyDBhelper onCreate", "Creating all the tables");
		try {
			Ln.d("Executing query: %s", CREATE_APPS_TABLE);
			db.execSQL(CREATE_APPS_TABLE);
			
			Ln.d("Executing query: %s", CREATE_CATEGORIES_TABLE);
			db.execSQL(CREATE_CATEGORIES_TABLE);
			// AppsToCategories is created after Apps and Categories, the tables its foreign keys
			// point at.
			createAppsToCategoriesTable(db);
			createMissionsTable(db);
			createCloudVarsTable(db);
		} catch (SQLiteException e) {
			Ln.e(e, "Create table exception");
		}
	}		
			

	private void createMissionsTable(SQLiteDatabase db) {
		// Placeholders are filled in order: the first %s is the table name and the next sixteen
		// are the column names.
		String query = AndroidUtils.usFormat("CREATE TABLE IF NOT EXISTS %s (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT NOT NULL," +
				" %s TEXT NOT NULL, %s TEXT NOT NULL, %s INTEGER NOT NULL, %s INTEGER NOT NULL, %s TEXT NOT NULL, %s BLOB, %s INTEGER DEFAULT 0 NOT NULL," +
				" %s INTEGER DEFAULT 0 NOT NULL, %s INTEGER DEFAULT 0 NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL,%s TEXT NOT NULL);", "Missions", 
				"_id", "game_external_id", "badge_id",
				"before_desc", "after_desc", "xp", "coins", "creation_date", "icon",
				"completed", "deprecated", "sort_order", "award_title", "award_subtitle",
				"award_desc", "title");
		
		db.execSQL(query);
	}
	
	private void createCloudVarsTable(SQLiteDatabase db) {
		// Indexed placeholders let game_id and key repeat inside the composite primary key, so
		// each (game_id, key) pair holds at most one value.
		String query = AndroidUtils.usFormat("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER, %3$s TEXT, %4$s REAL NOT NULL, PRIMARY KEY (%2$s, %3$s));", 
				"CloudVariables", "game_id", "key",
				"value");
		
		db.execSQL(query);
	}

	private void createAppsToCategoriesTable(SQLiteDatabase db) {
		// Each category-app pair can appear once. The sort default of 100000 is the same one the
		// version 5 upgrade gives this column.
		String query = AndroidUtils.usFormat("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER NOT NULL,"
				+ " %3$s INTEGER NOT NULL, %4$s INTEGER DEFAULT 100000 NOT NULL, PRIMARY KEY (%2$s, %3$s), FOREIGN KEY(%2$s) REFERENCES %5$s(%6$s),"
				+ " FOREIGN KEY(%3$s) REFERENCES %7$s(%8$s));", "AppsToCategories",
				"catid", "appid", "sort", "Categories", "_id",
				"Apps", "_id");
		db.execSQL(query);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step sets oldVersion to the next version so the following step runs, so a version 4
		// database passes through 5, 6 and 7 in one call. Any other starting version leaves
		// didUpgrade false and drops and rebuilds all tables, losing their data.
		boolean didUpgrade = false;

		if (oldVersion == 4) {
			db.execSQL(AndroidUtils.usFormat("ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0", "Missions", "coins"));
			oldVersion = 5;
			didUpgrade = true;
		}
		
		if(oldVersion == 5){
			db.execSQL(AndroidUtils.usFormat("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 100000 NOT NULL", "AppsToCategories", "sort"));
			// Copies each app's sort_order into the sort column of every category link for that
			// app, so existing orderings carry over. Apps with no links update no rows.
			Cursor cursor = db.query("Apps", new String[]{"_id", "sort_order"}, null, null, null, null, null);
			if(cursor != null){
				try{
					int idColumnIdx = cursor.getColumnIndexOrThrow("_id");
					int sortCilumnIdx = cursor.getColumnIndexOrThrow("sort_order");
					// On an empty cursor this leaves it after the last row, so the loop body never
					// runs.
					cursor.moveToFirst();
					while(!cursor.isAfterLast()){
						ContentValues values = new ContentValues();
						values.put("sort", cursor.getInt(sortCilumnIdx));
						
						db.update("AppsToCategories", values, AndroidUtils.usFormat("%s = ?", "appid"), new String[]{Integer.toString(cursor.getInt(idColumnIdx))});
						cursor.moveToNext();
					}
				}
				finally{
					cursor.close();
				}
			}
			oldVersion = 6;
			didUpgrade = true;
		}
		
		// Last step; oldVersion is not advanced since nothing follows.
		if(oldVersion == 6){
			Ln.d("Updating db to version 7...");
			// The default 0 gives every existing app row a value, which the not null constraint
			// requires.
			db.execSQL(AndroidUtils.usFormat("ALTER TABLE %s ADD '%s' integer not null default 0", 
					"Apps", 
					"new"));
			
			didUpgrade = true;
		}
		
		// 	we don't know what version is it, so create everything from scratch
		if(!didUpgrade){
			Ln.d("Performing full schema creation");
			// Lists every table that onCreate builds, so the rebuild starts from an empty schema.
			String[] tlist = { "Apps", "Categories", "AppsToCategories", "Missions", "CloudVariables"};
			for (String table : tlist) {
				db.execSQL(AndroidUtils.usFormat("DROP TABLE IF EXISTS %s;", table));
			}
			
			onCreate(db);
		}

	}

	@Override
	public Lock getSyncLock() {		
		// Returns the same lock on every call, and it is separate from the session lock.
		return mSyncLock;
	}	
	
	/**
	 * One is created per getReadableSession or getWritableSession call, and each owns one hold of
	 * mSessionLock until it is closed.
	 */
	private class DatabaseSession implements IDatabaseSession{
		private SQLiteDatabase mDb;
		
		public DatabaseSession(SQLiteDatabase db) {
			mDb = db;
		}
		
		@Override
		public SQLiteDatabase getDatabase() 
		{
			// Once closed, the session refuses to hand out the database.
			if(mDb == null){
				throw new IllegalStateException("This DatabaseSession object is no longer valid!");
			}
			
			return mDb;
		}

		@Override
		public void close() 
		{			
			// Close a session only once: each close releases one hold, and ReentrantLock throws
			// IllegalMonitorStateException when unlocking without a hold.
			mDb = null;
			mSessionLock.unlock();
		}
		
	}
}
