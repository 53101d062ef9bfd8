package norrolio.common.services.sync;

import java.util.concurrent.locks.Lock;

/**
 * Gives the lock that keeps syncs and bootstrapping of the console storage from running at once.
 */
public interface ILockSyncProvider {
	/**
	 * Callers must unlock in a finally block, or every later sync waits forever.
	 */
	public Lock getSyncLock();
}
