package norrolio.common.services.sync;

/**
 * Told by the sync service when a sync, or one adapter within it, starts and ends.
 */
public interface SyncListener {
	public void onSyncStarted(int syncId);

	public void onSyncSuccess(int syncId);

	public void onSyncFailure(int syncId);

	public void onSyncTimeout(int syncId);

	/**
	 * Listeners get the adapter's class, not the instance, so they cannot call into it.
	 */
	public void onAdapterStart(int syncId, Class<?> syncAdapter);

	public void onAdapterSuccess(int syncId, Class<?> syncAdapter);

	public void onAdapterFailure(int syncId, Class<?> syncAdapter);
}
