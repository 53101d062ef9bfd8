package norrolio.gameconsole.core.repositories;

import android.database.sqlite.SQLiteDatabase;

/**
 * A database handle held under the storage lock; close releases the lock.
 */
public interface IDatabaseSession {
	public SQLiteDatabase getDatabase();

	/**
	 * Releases the storage lock; use the database only before this call.
	 */
	public void close();
}
