package norrolio.common.services.sync;

import java.util.Collection;

/**
 * Keeps the registered sync adapters per category; the sync service runs the adapters of the
 * categories it is asked for.
 */
public interface SyncAdapterProvider {
	/**
	 * The categories a sync request can name. The names are stored as strings (blocked list,
	 * per-category failure and timestamp keys), so they must not change.
	 */
	public static enum SyncAdapterCategory {
		Catalog,
		Notifications,
		Promotions,
		RemotelyControlledVars,
		Social,
		UserDataDown,
		UserDataUp
	}

	/**
	 * One adapter may be registered under several categories at once.
	 */
	public void registerSyncAdapter(SyncAdapter adapter, SyncAdapterCategory... categories);

	/**
	 * Removes the adapter only from the categories given.
	 */
	public void unregisterSyncAdpater(SyncAdapter adapter, SyncAdapterCategory... categories);

	public void clearAllSyncAdapters();

	public Collection<SyncAdapter> getAdapters(SyncAdapterCategory... categories);
}
