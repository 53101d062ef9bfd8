package norrolio.common.services.sync;

import java.util.List;

import norrolio.common.services.sync.SyncAdapterProvider.SyncAdapterCategory;

/**
 * Requests, schedules and cancels syncs, keeps the list of blocked categories, and tells its
 * listeners how each sync goes.
 */
public interface SyncService {
	public void addListener(SyncListener listener);

	public void removeListener(SyncListener listener);

	public void schedulePeriodicSync();

	/**
	 * syncId comes back in every SyncListener call about this sync.
	 */
	public void syncNow(int syncId, boolean forceSync, long syncTimeoutMilli);

	public void cancelSync();

	/**
	 * Category names are matched as strings, which is why the enum names must not change.
	 */
	public List<SyncAdapterCategory> parseAdapterCategories(String categoriesString);

	public void allowSyncOf(SyncAdapterCategory... categories);

	public void disallowSyncOf(SyncAdapterCategory... categories);

	public List<SyncAdapterCategory> getBlockedCategories();
}
