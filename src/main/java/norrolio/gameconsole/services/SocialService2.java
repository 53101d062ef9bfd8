package norrolio.gameconsole.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Reads data from the installed DalroDex app through its content providers.
 */
public class SocialService2 {
	
	public static interface CursorGetStrategy<T> {
		T get(Cursor cursor, int columnIndex);
	}

	/**
	 * Stays -1 when the DalroDex package is not found, which is what isServiceInstalled tests.
	 */
	private int mServiceVersion = -1;
	
	private Context mContext;
	
	public SocialService2(Context c) {
		this.mContext = c;
		PackageManager pm = mContext.getPackageManager();
		// The installed version is read once here; a later install or upgrade is not seen by this
		// instance.
		List<PackageInfo> list = pm.getInstalledPackages(0);
		for (PackageInfo p : list) {
			if (p.packageName.equals(SocialServiceFactory.DALRODEX_PACKAGE_NAME)) {
				mServiceVersion = p.versionCode;
				break;
			}
		}
	}
	
	/**
	 * Queries a single column and expects at least one row. A null cursor or empty result is
	 * treated as a service older than sinceVersion. The cursor is always closed, even if the
	 * strategy throws.
	 */
	private <T> T queryAndGet(Uri uri, String column, int sinceVersion, CursorGetStrategy<T> strategy) throws NoServiceInstalledException, IncompatibleServiceVersionException {
		if (!isServiceInstalled()) {
			throw new NoServiceInstalledException();
		}
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(
				uri,
				new String[]{column},
				null,
				null,
				null
				);
		// if cursor is null it means content-provider is not supported at all
		if (cursor == null) {
			throw new IncompatibleServiceVersionException(sinceVersion);
		}
		try {
			// if there's no matching rows must mean content-provider does not support it
			// as it is always expected to return one row
			if (!cursor.moveToFirst()) {
				throw new IncompatibleServiceVersionException(sinceVersion);
			}
			// get column index from given column name and let user strategy return the correct value
			int columnIndex = cursor.getColumnIndexOrThrow(column);
			return strategy.get(cursor, columnIndex);
		}
		finally {
			cursor.close();
		}
	}
	
	public boolean appExists(final String usn) throws NoServiceInstalledException, IncompatibleServiceVersionException {
		String baseUrl = "content://norrolio.gameconsole.services.contentprovider.apprepository";
		return queryAndGet(
				Uri.parse(baseUrl + "/app_exists/" + usn),
				"exists",
				14,
				new CursorGetStrategy<Boolean>() {
					public Boolean get(Cursor cursor, int columnIndex) {
						// Any non-zero stored value counts as true.
						return cursor.getInt(columnIndex) != 0;
					}
				});
	}
	
	public int getPlayerLevel() throws  NoServiceInstalledException, IncompatibleServiceVersionException {
		return queryAndGet(
				Uri.parse("content://norrolio.gameconsole.services.contentprovider.playerstats"),
				"current_level",
				8,
				new CursorGetStrategy<Integer>() {
					public Integer get(Cursor cursor, int columnIndex) {
						return cursor.getInt(columnIndex);
					}
				});
	}
	
	public int getPlayerXp() throws NoServiceInstalledException, IncompatibleServiceVersionException {
		return queryAndGet(
				Uri.parse("content://norrolio.gameconsole.services.contentprovider.playerstats"),
				"current_xp",
				8,
				new CursorGetStrategy<Integer>() {
					public Integer get(Cursor cursor, int columnIndex) {
						return cursor.getInt(columnIndex);
					}
				});
	}
	
	/**
	 * @return -1 if service is not installed
	 */
	public int getServiceVersion() {
	    return mServiceVersion;
    }
	
	/**
	 * Unlike queryAndGet, a null cursor or empty result gives NaN rather than an exception, so
	 * callers must test with Float.isNaN.
	 */
	public float getSharedCloudVariable(String key) throws NoServiceInstalledException {
		if (!this.isServiceInstalled()) {
			throw new NoServiceInstalledException();
		}
		
		ContentResolver resolver = this.mContext.getContentResolver();
		
		Cursor cursor = resolver.query(
				Uri.withAppendedPath(Uri.parse("content://norrolio.gameconsole.services.contentprovider.persistent"), "shared_cloud/" + key),
				new String[]{ "value" },
				null,
				null,
				null
				);
		
		float value = Float.NaN;
		
		if (cursor == null) {
			return value;
		}
		
		try {
			int columnIndex = cursor.getColumnIndexOrThrow("value");
			if (cursor.moveToFirst())
				value = cursor.getFloat(columnIndex);
		}
		finally {
			cursor.close();
		}
		
		return value;
	}
	
	public boolean isServiceBootstrapped() throws NoServiceInstalledException, IncompatibleServiceVersionException {
		return queryAndGet(
				Uri.parse("content://norrolio.gameconsole.services.contentprovider.bootstrap"),
				"is_bootstrapped",
				8,
				new CursorGetStrategy<Boolean>() {
					public Boolean get(Cursor cursor, int columnIndex) {
						return cursor.getInt(columnIndex) != 0;
					}
				});
	}
	
	public boolean isServiceInstalled() {
		return this.mServiceVersion > -1;
	}
	
	/**
	 * Sets multiple cloud variables through a single request.
	 * 
	 * @param values Map of variables key name and values
	 * @param shared If this is a shared variable (true) or just locally accessible (false)
	 */
	public void setAllCloudVariables(Map<String, Float> values, boolean shared) throws NoServiceInstalledException {
		ContentValues[] inserts = new ContentValues[values.size()];
		int i = 0;
		for (Entry<String, Float> value : values.entrySet()) {
			inserts[i] = new ContentValues();
			inserts[i].put("name", value.getKey());
			inserts[i].put("value", value.getValue());
			i++;
		}
		
		if (!shared) {
			// Local variables are stored under this app's package name; shared ones use a single
			// common path.
			this.mContext.getContentResolver().bulkInsert(
					Uri.withAppendedPath(
							Uri.parse("content://norrolio.gameconsole.services.contentprovider.persistent"),
							"cloud/" + this.mContext.getPackageName()
					), inserts);
		}
		else {
			this.mContext.getContentResolver().bulkInsert(
					Uri.withAppendedPath(
							Uri.parse("content://norrolio.gameconsole.services.contentprovider.persistent"),
							"shared_cloud"
					), inserts);
		}
	}
	
	public void setContext(Context c) {
		this.mContext = c;
	}
	
	
	
}
