package norrolio.common.bi;

import android.content.Context;

import com.dalrodex.utils.FilePref;

import java.util.UUID;

import norrolio.common.DalrodexSdk;

/**
 * One random id per installation of the app: made on the first call and kept in the
 * installation store, so every later call (and launch) gives the same id until the app's data is
 * cleared.
 */
public class Installation {
	private static final String INSTALLATION_ID_KEY = "installation.id";

	private static String sId = null;

	/**
	 * Synchronized so that two first calls cannot each make and store a different id.
	 */
	public static synchronized String id(Context context) {
		if (sId == null) {
			FilePref prefs = new FilePref(context, DalrodexSdk.INSTALLATION_PREFS_NAME);
			String id = prefs.getString(INSTALLATION_ID_KEY, null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				prefs.edit().putString(INSTALLATION_ID_KEY, id).commit();
			}
			// Cached for the process, so the store is read only on the first call.
			sId = id;
		}
		return sId;
	}
}
