package norrolio.gameconsole.core.repositories;

import norrolio.common.services.sync.ILockSyncProvider;

/**
 * The console's database: sessions that hold the database lock until closed, and the sync lock.
 */
public interface IConsoleStorageProvider extends ILockSyncProvider {
	/**
	 * The session holds the database lock until it is closed, so close every session, also when
	 * its work fails.
	 */
	public IDatabaseSession getWritableSession();

	public IDatabaseSession getReadableSession();
}
