/*
 * Downloads remotely controlled variables for one game and stores them as float cloud variables in
 * the SDK account service. setGameId and setDownloadUri must be called before sync, which
 * otherwise throws IllegalStateException. sync also needs a connection and a game that is not
 * running. The request sends the stored ETag, so an unchanged response counts as success without
 * parsing. A changed response stores its new ETag and passes the body to updateVars, which builds
 * a name-to-value map and hands it to storeCloudVariables.
 */
package norrolio.gameconsole.sync;

import android.content.Context;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.Countdown;
import com.dalrodex.utils.HttpUtils;
import com.dalrodex.utils.Inject;
import com.dalrodex.utils.L;
import com.dalrodex.utils.Ln;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.account.ApplicationNotFoundException;
import norrolio.common.services.account.IAccountService;
import norrolio.common.services.account.impl.AccountServiceImpl;
import norrolio.common.services.sync.SyncAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemotelyControlledVarsSyncAdapter implements SyncAdapter {

	private final Context mContext;
	/**
	 * App preference key that keeps the last ETag across runs.
	 */
	private static final String PREF_ETAG = "platforms.Android.RemotelyControlledVarsSyncAdapter.Etag";
	public static final String TAG = "RemoteVars";
	public static final String SPECIAL_VAR_PREFIX = "@@";
    public static final String UPDATE_GAME_LATEST_VERSION_MAJOR = "UPDATE_GAME_LATEST_VERSION_MAJOR";
    public static final String UPDATE_GAME_LATEST_VERSION_MINOR = "UPDATE_GAME_LATEST_VERSION_MINOR";
    public static final String UPDATE_GAME_LATEST_VERSION_BUILD = "UPDATE_GAME_LATEST_VERSION_BUILD";
    public static final String UPDATE_IS_MANDATORY = "UPDATE_IS_MANDATORY";

	private String mDownloadUri;
	private String mGameId;

	@Inject
	public RemotelyControlledVarsSyncAdapter(Context context) {
		this.mContext = context;
	}

	/**
	 * The query separator depends on the existing uri: "vars" becomes
	 * "vars?timestamp=0&gameId=g1", and "vars?a=1" becomes "vars?a=1&timestamp=0&gameId=g1".
	 */
	boolean downloadAndUpdate(long timestamp, Countdown timer) {
		boolean result = false;
		final String etag = DalrodexSdk.getAppPref().getString(PREF_ETAG, null);
		HttpUtils.HttpDownloadResult<String> data = null;
		StringBuilder sb = new StringBuilder(this.mDownloadUri);
		if (this.mDownloadUri.indexOf('?') < 0) {
			sb.append("?");
		} else {
			sb.append("&");
		}
        sb.append("timestamp=");
		sb.append(timestamp);
		sb.append("&gameId=");
		// The one-argument URLEncoder.encode uses the platform default charset.
		sb.append(URLEncoder.encode(this.mGameId));

		// The stored ETag makes this a conditional GET. Its timeout is the timer's remaining time,
		// cast to int.
		data = HttpUtils.downloadDataAsString(sb.toString(), null, HttpUtils.HttpRequestType.GET, etag, null, null, null, (int)timer.remaining());
		// A timeout discards whatever was downloaded: the result is false and the ETag is not
		// saved.
		if (timer != null && timer.expired()){
			Ln.d("Aborting sync - timeout");
			return result; //timeout occurred
		}

		if (data != null) {
			// An unmodified response counts as success and leaves the stored variables as they
			// are.
			if (!data.isModified()) {
				if (L.isEnabled()) {
					L.d("No new remotely controlled vars data.", TAG);
				}
				result = true;
			} else {
				// Save new etag
				if (data.getEtag() != null) {
					// The ETag is committed before the body is parsed, so it is stored even when
					// updateVars then returns false.
					DalrodexSdk.getAppPref().edit().putString(PREF_ETAG, data.getEtag()).commit();
				}

				// Parse and update variables
				String jsonString = data.getResult();
				result = updateVars(jsonString);
			}
		} else {
			if (L.isEnabled()) {
				L.d("data is null!");
			}
		}

		return result;
	}

	@Override
	public String getAdapterName() {
		return "remote-vars";
	}

	@Override
	public boolean isForActiveUsersOnly() {
		return false;
	}

	public void setDownloadUri(String url) {
		mDownloadUri = url;
	}

	public void setGameId(String gameId) {
		mGameId = gameId;
	}


    /** Stores the cloud vars in the account service. Special vars keep their prefixed names. */
    void storeCloudVariables(HashMap<String, Float> cloudVars) {
        // Each special key is removed from the caller's map and stored again under the prefixed
        // name, so the loop below sees only regular names.
        HashMap<String, Float> specialCloudVars = new HashMap<String, Float>();

        // Handle the special cloud vars
        if (cloudVars.containsKey(UPDATE_GAME_LATEST_VERSION_MAJOR)) {
            specialCloudVars.put(SPECIAL_VAR_PREFIX + UPDATE_GAME_LATEST_VERSION_MAJOR, cloudVars.remove(UPDATE_GAME_LATEST_VERSION_MAJOR));
        }
        if (cloudVars.containsKey(UPDATE_GAME_LATEST_VERSION_MINOR)) {
            specialCloudVars.put(SPECIAL_VAR_PREFIX + UPDATE_GAME_LATEST_VERSION_MINOR, cloudVars.remove(UPDATE_GAME_LATEST_VERSION_MINOR));
        }
        if (cloudVars.containsKey(UPDATE_GAME_LATEST_VERSION_BUILD)) {
            specialCloudVars.put(SPECIAL_VAR_PREFIX + UPDATE_GAME_LATEST_VERSION_BUILD, cloudVars.remove(UPDATE_GAME_LATEST_VERSION_BUILD));
        }
        if (cloudVars.containsKey(UPDATE_IS_MANDATORY)) {
            specialCloudVars.put(SPECIAL_VAR_PREFIX + UPDATE_IS_MANDATORY, cloudVars.remove(UPDATE_IS_MANDATORY));
        }

        // Handle the regular cloud vars (game var keys with an "@1" suffix)
        HashMap<String, Float> finalVars = new HashMap<String, Float>();
        // Each regular name gets "@1" appended and is passed through
        // AccountServiceImpl.getGameVarKey, so "speed" is stored under getGameVarKey("speed@1").
        for (Map.Entry<String, Float> e : cloudVars.entrySet()) {
            final String key = e.getKey();
            finalVars.put(AccountServiceImpl.getGameVarKey(key + "@1"), e.getValue());
        }

        // Add the special cloud vars to the regular cloud vars
        finalVars.putAll(specialCloudVars);

        IAccountService accountService = DalrodexSdk.getAccountService();
        try {
            // ApplicationNotFoundException is reported and swallowed, so updateVars still returns
            // true.
            accountService.setAllCloudVariables(finalVars);
        } catch (ApplicationNotFoundException e) {
            Ln.e(e);
        }
    }


	@Override
	public boolean sync(Countdown timer) {
		boolean result = false;
        // These configuration checks come before the connectivity check, so a missing setter call
        // throws even when offline.
        if (mGameId == null) {
            throw new IllegalStateException("RemoteVarsSync GameId must not be null!!!");
        }

        if (mDownloadUri == null) {
            throw new IllegalStateException("RemoteVarsSync Download URI must not be null!!!");
        }
		// Check network connectivity
        if (!AndroidUtils.isConnected(mContext)) {
            L.d("Not connected - aborting sync");
            return result;
        }

        // While the game is running, no download happens and sync returns false.
        if (DalrodexSdk.mGameRunning){
            L.d("Remotely Controlled Variables sync failed because game is running!", TAG);
        }
        else {
            // The timestamp is always 0, so change detection rests on the ETag alone.
            result = downloadAndUpdate(0, timer);
        }

		return result;
	}

	/**
	 * Expects an object with an array "d" of {"Name", "Value"} entries. A null body or any
	 * exception, including one from storeCloudVariables, returns false.
	 */
	public boolean updateVars(final String jsonString) {
		boolean isSuccess = false;
		if (jsonString == null) {
			if (L.isEnabled()) {
				L.e("Error got null in jsonString!!!");
			}
		} else {
			try {
				JSONArray array = new JSONObject(jsonString).getJSONArray("d");
				HashMap<String, Float> cloudVarMap = new HashMap<String, Float>();
				for (int i = 0, len = array.length(); i < len; ++i) {
					JSONObject var = array.getJSONObject(i);
					final String name = var.getString("Name");
					// getInt truncates a fractional value before it is widened, so 2.7 becomes
					// 2.0f.
					final float value = var.getInt("Value");
					// When a name appears more than once, the later entry wins.
					cloudVarMap.put(name, value);
				}

                // Store the cloud vars
				storeCloudVariables(cloudVarMap);
				if (L.isEnabled()) {
					L.d("Remotely controlled variables updated successfully!", TAG);
				}
				isSuccess = true;
			} catch (Exception e) {
				L.e("Error parsing remotely controlled vars json!", e);
			}
		}
		return isSuccess;
	}

}
