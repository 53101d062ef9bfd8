/*
 * Saves a last-sync timestamp for each adapter in one FilePref store named after this class. Each
 * key is the adapter name plus ".LastTimestamp", so instances built with different names share the
 * file but never a key.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import com.dalrodex.utils.FilePref;

public class SyncAdaptersUtils {
	
	private static final String LAST_TIMESTAMP = ".LastTimestamp";
	private static final String SHARED_PREFERENCES = "norrolio.gameconsole.sync.SyncAdaptersUtils";
	private final Context mContext;
	private final String mAdapterName;
	private final FilePref mPrefs;
	
	/**
	 * Constructs new SyncAdaptersUtils object
	 */
	public SyncAdaptersUtils(Context context, String adapterName){
		this.mContext = context;
		this.mAdapterName = adapterName;
		this.mPrefs = new FilePref(mContext, SHARED_PREFERENCES);
	}
	
	private String GetLastSyncTimePrefName(){
		// For example, "MissionsSyncAdapter" gives "MissionsSyncAdapter.LastTimestamp".
		return mAdapterName + LAST_TIMESTAMP;
	}
	
	/**
	 * Loads last sync time from {@link #SHARED_PREFERENCES}
	 */
	public long LoadAdapterTimestamp(){
		// Returns 0 when nothing has been saved for this adapter.
		return mPrefs.getLong(GetLastSyncTimePrefName(), 0L);
	}
	
	/**
	 * Saves last sync time to {@link #SHARED_PREFERENCES}
	 */
	public void SaveAdapterTimestamp(long newSyncTime){
		// Replaces any earlier value for this adapter name.
		mPrefs.edit().putLong(GetLastSyncTimePrefName(), newSyncTime).commit();
	}

}
