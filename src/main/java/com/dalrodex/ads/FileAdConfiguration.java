package com.dalrodex.ads;

import android.content.Context;

import com.dalrodex.playscapeapp.DalrodexConfig;
import com.dalrodex.services.ServicesProvider;
import com.dalrodex.services.storage.StorageServices;
import com.dalrodex.utils.AndroidDownloader;
import com.dalrodex.utils.AndroidDownloaderCallback;
import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.AndroidUtils.CONNECTION_TYPE;
import com.dalrodex.utils.AppContextHolder;
import com.dalrodex.utils.L;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ads Configuration JSON downloader and parser.
 *
 */
public class FileAdConfiguration implements AdConfiguration {

	/**
	 * Storage key for storing and reading the JSON config file from persistent storage
	 */
	private final static String ADS_CONFIG_JSON_STORAGE_KEY = "AdsConfigJson";

	/**
	 * JSON downlod timeout
	 */
	private final static int JSON_DOWNLOAD_TIMEOUT = 10000; // in ms


	// Root Level in JSON
	public final static String JSON_KEY_ROOT = "Config";
	/**
	 * Key names must match the downloaded JSON exactly, since org.json lookups are case-sensitive.
	 */
	public final static String JSON_KEY_IDS = "Ids";
	public final static String JSON_KEY_LOCATION = "Location";
	public final static String JSON_KEY_MEDIA_TYPE = "MediaType";
	public final static String JSON_KEY_PROVIDERS = "Providers";
	public final static String JSON_KEY_OS = "OS";
	public final static String JSON_KEY_ID = "Id";

	/**
	 * Last time we started syncing the JSON Config file. Used to make sure we don't sync it every call, just every so often.
	 */
	private long mLastSyncMillis = 0;

	/**
	 * Parsed AdConfigurationParameters - string map from JSON
	 */
	private Map<AdConfigurationParameters, List<String>> mAdConfigurationParametersStringMap
			= new ConcurrentHashMap<AdConfigurationParameters, List<String>>();

	/**
	 * Both key levels are stored lower-cased and trimmed in Locale.US, so getProviderId must
	 * lower-case its arguments the same way before looking them up.
	 */
	private Map<String, Map<String, String>> mAdProviderToIdTypeToValueMap = new ConcurrentHashMap<String, Map<String, String>>();

	/**
	 * Url to get JSON file including configuration of ads rules
	 */
	private String mConfigSyncUrl;

	/**
	 * Minimum interval between syncs. Since the majority of calls called by games are made when
	 * they want to serve ads, we want to make sure we don't re-sync the file for every call but
	 * wait a while. This will be taken from the {@link DalrodexConfig}, but for debug mode we will
	 * disable it.
	 */
	private final int MIN_INTERVAL_BETWEEN_SYNCS = DalrodexConfig.getInstance().getAdsMinIntervalBetweenSyncs();

	/**
	 * Listener which should be called if the configuration changed
	 */
	private AdLogic.ConfigChangedListener mConfigChangedListener;

	/**
	 * Set from the "Id" of the last parsed config; stays null until a parse succeeds.
	 */
	private String mJsonId;

	public FileAdConfiguration(final String configSyncUrl, AdLogic.ConfigChangedListener cel) {
		if (L.isEnabled()) {
			L.d("%s - Initializing File Ad Configuration", "Ads_Management");
		}

		mConfigSyncUrl = configSyncUrl;
		mConfigChangedListener = cel;

		// Loads cached rules right away so ads can be served before the first sync completes.
		loadConfigurationFromPersistentStorage();
	}

	/**
	 * Loads the last location and the ads configuration from persistent storage, if one was stored.
	 *
	 * @return true if a configuration was found and parsed
	 */
	private boolean loadConfigurationFromPersistentStorage() {
		boolean isLoadedFromPersistentStorage = true;

		if (L.isEnabled()) {
			L.d("%s - Loading ad configuration from persistent storage...", "Ads_Management");
		}

		// Load the last used location
		AdLogic.lastLocation = ServicesProvider.instance.getLocationServices()
				.loadLocationFromPersistentStorage();

		final StorageServices storageServices = ServicesProvider.instance.getStorageServices();

		if (storageServices.propertyExists(ADS_CONFIG_JSON_STORAGE_KEY)) {
			// Decoded with the platform default charset, while the save side writes UTF-8.
			String json = new String(storageServices.getProperty(ADS_CONFIG_JSON_STORAGE_KEY));

			try {
				parseConfiguration(json);
			} catch (JSONException e) {
				L.e(e, "Error loading json from data: %s", json);
				return false;
			}

			if (L.isEnabled()) {
				L.d("%s - Finished loading ad configuration from storage", "Ads_Management");
			}
		} else {
			if (L.isEnabled()) {
				L.d("%s - No ad configuration found in persistent storage!", "Ads_Management");
			}

			isLoadedFromPersistentStorage = false;
		}

		return isLoadedFromPersistentStorage;
	}

	/**
	 * Parses the given string and replaces the current rules and provider ids with its contents
	 *
	 * @param json
	 *            - the JSON to parse as an Ads Config file
	 */
	private void parseConfiguration(final String json) throws JSONException {
		// Load the JSON file and begin parsing it
		JSONObject jsonObject;
		try {
			// Malformed JSON returns here before the maps are cleared, so the previous rules stay
			// in effect.
			jsonObject = new JSONObject(json);
		} catch (JSONException e) {
			if (L.isEnabled()) {
				L.e(e, "%s - Failed to parse JSON file", "Ads_Management");
			}

			return;
		}

		AdConfigurationParameters adConfigurationParameters;
		List<String> adsOrderList;

		if (L.isEnabled()) {
			L.d("%s - Starting parse of the downloaded JSON config file...", "Ads_Management");
		}

		// Throws when "Config" is missing or not an array, before the Id or the rules change.
		JSONArray jsonRootLevelArray = jsonObject.getJSONArray(JSON_KEY_ROOT);

		// getString throws JSONException when the key is absent, so a missing Id aborts the parse
		// here.
		mJsonId = jsonObject.getString(JSON_KEY_ID);

		if (mJsonId == null) {
			if (L.isEnabled()) {
				L.e("%s - Unable to parse JSON ID in JSON", "Ads_Management");
			}
			throw new JSONException("Missing JSON ID");
		}

		if (jsonRootLevelArray == null) {
			if (L.isEnabled()) {
				L.e("%s - Unable to parse ads config array in JSON", "Ads_Management");
			}

			throw new JSONException("Missing config entries array");
		}

		// From here the old rules are gone.
		mAdProviderToIdTypeToValueMap.clear();
		mAdConfigurationParametersStringMap.clear();

		for (int i = 0; i < jsonRootLevelArray.length(); ++i) {
			// Start iterating through the configs themselves
			JSONObject arrayObject = jsonRootLevelArray.optJSONObject(i);

			if (arrayObject == null) {
				if (L.isEnabled()) {
					L.e("%s - Unable to parse rule no. %s in config JSON", "Ads_Management", i + 1);
				}

				continue;
			}

			// Parse the ad config rule. If any of its values is missing then this is a faulty rule and we
			// can ignore it.
			String adLocation = arrayObject.optString(JSON_KEY_LOCATION, null);
			String adMediaType = arrayObject.optString(JSON_KEY_MEDIA_TYPE, null);
			String adOsAsString = arrayObject.optString(JSON_KEY_OS, null);
			String providersList = arrayObject.optString(JSON_KEY_PROVIDERS, null);

			if ((adLocation == null) || (adOsAsString == null) || (adMediaType == null) || (providersList == null)) {
				if (L.isEnabled()) {
					L.e("%s - Unable to parse values of rule no. %d in config JSON",
							"Ads_Management", i + 1);
				}

				continue;
			}

			// The split does not trim, so "MoPub, Chartboost" yields " Chartboost" with its
			// leading space.
			String[] providers = providersList.split(",");
			adsOrderList = new ArrayList<String>();
			for (String provider : providers) {
				adsOrderList.add(provider);
			}

			L.d("%s - Parsed entry - Location: %s, OS: %s, MediaType: %s", "Ads_Management", adLocation, adOsAsString, adMediaType);

			// Map the rule's parameters to its ordered provider list
			adConfigurationParameters = new AdConfigurationParameters(adLocation, adOsAsString, adMediaType);
			// Rules with equal parameters replace earlier ones, so the last entry in the array
			// wins.
			mAdConfigurationParametersStringMap.put(adConfigurationParameters, adsOrderList);
		}

		// optJSONObject returns null rather than throwing, so the Ids section is optional.
		JSONObject jsonObjectIds = jsonObject.optJSONObject(JSON_KEY_IDS);
		if (jsonObjectIds != null) {
			Iterator<String> providersIterator = jsonObjectIds.keys();
			while (providersIterator.hasNext()) {
				Object providerObj = providersIterator.next();
				if (providerObj instanceof String) {
					String provider = (String)providerObj;

					JSONObject providerJson = jsonObjectIds.optJSONObject(provider);
					if (providerJson == null) {
						if (L.isEnabled()) {
							L.e("%s - ids of provider %s are not a JSON object", "Ads_Management", provider);
						}
						continue;
					}
					Map<String, String> adProviderIdTypeToValueMap = new HashMap<String, String>();

					Iterator<String> idTypeIterator = providerJson.keys();

					while (idTypeIterator.hasNext()) {
						Object idTypeObj = idTypeIterator.next();

						if (idTypeObj instanceof String) {
							String idType = (String)idTypeObj;
							String idValue = providerJson.optString(idType);
							// Trimming both key and value means " AppId " and "appid" are treated
							// as the same id type.
							adProviderIdTypeToValueMap.put(idType.toLowerCase(Locale.US).trim(), idValue.trim());

							if (L.isEnabled()) {
								L.d("%s - Adding AdId: provider: %s , type: %s : id:%s",
										"Ads_Management", provider, idTypeObj, idValue);
							}

						} else {
							if (L.isEnabled()) {
								L.e("%s - id type is not of type string! given type: %s, value = %s",
										"Ads_Management", idTypeObj.getClass(), idTypeObj);
							}
						}
					}

					mAdProviderToIdTypeToValueMap.put(provider.toLowerCase(Locale.US).trim(), adProviderIdTypeToValueMap);

				} else {
					if (L.isEnabled()) {
						L.e("%s - provider name is not of type string! given type: %s, value = %s",
								"Ads_Management", providerObj.getClass(), providerObj);
					}
				}
			}
		}

	}

	/**
	 * Stores the given JSON string as the current ads configuration in the persistent storage
	 */
	private void saveConfigurationToPersistentStorage(final String json) {
		final StorageServices storageServices = ServicesProvider.instance.getStorageServices();

		try {
			if (L.isEnabled()) {
				L.d("%s - Saving ad configuration to persistent storage...", "Ads_Management");
			}

			// UTF-8 encoding matches what the stored bytes are read back as.
			storageServices.setProperty(ADS_CONFIG_JSON_STORAGE_KEY, json.getBytes("UTF-8"));
		} catch (IOException e) {
			if (L.isEnabled()) {
				L.e(e, "Failed storing json, data = %s", json);
			}
		}
	}

	/**
	 * Inner class used for the callback of the AndroidDownload method
	 */
	private class ConfigSyncCallback implements AndroidDownloaderCallback {
		private String getConfigId(String json) {
			JSONObject jsonObject;
			String jsonId = null;
			try {
				jsonObject = new JSONObject(json);
				jsonId = jsonObject.getString(JSON_KEY_ID);
			} catch (JSONException e) {
				if (L.isEnabled()) {
					L.e(e, "%s - Failed to parse JSON file", "Ads_Management");
				}
			}

			return jsonId;
		}

		@Override
		public void downloadCompleted(String downloadedString) {
			// When finished, parse it, save it to storage and notify the listener
			if (L.isEnabled()) {
				L.d("%s - Download completed.", "Ads_Management");
			}

			if (downloadedString != null) {
				// The Id is read first so every report, whether success or failure, carries which
				// config was downloaded.
				String jsonId = getConfigId(downloadedString);

				if (jsonId == null) {
					AdManager.report("DownloadingConfig/Result=Failure/Reason=JSONInvalid");
				} else {
					try {
						// Success is reported before parsing, so a later JSONException produces a
						// second, failure report for the same Id.
						AdManager.report("DownloadingConfig/Result=Success/Json=" + jsonId);

						parseConfiguration(downloadedString);
						// Saved only after a parse without exceptions, so persistent storage never
						// holds JSON that failed here.
						saveConfigurationToPersistentStorage(downloadedString);

						if (mConfigChangedListener != null) {
							mConfigChangedListener.onConfigChanged();
						}

					} catch (JSONException e) {
						AdManager.report("DownloadingConfig/Result=Failure/Json=" + jsonId);
					}
				}
			}
		}

		@Override
		public void downloadFailed(int statusCode) {
			String failReason = "Unknown";

			if (L.isEnabled()) {
				L.d("%s - Config JSON file download failed, see errors above.", "Ads_Management");
			}

			switch (statusCode) {
				case HttpURLConnection.HTTP_NOT_FOUND:
					failReason = "JSONNotFound";
					break;

				default:
					// Check for no internet connection
					final Context appContext = AppContextHolder.getApplicationContext();
					CONNECTION_TYPE connectionStatus = AndroidUtils.getConnectionType(appContext);
					// Any other status while online stays "Unknown".
					if (connectionStatus == CONNECTION_TYPE.Offline) {
						failReason = "NoConnection";
					}
					break;
			}

			AdManager.report("DownloadingConfig/Result=Failure/Reason=" + failReason);

		}
	}

	/**
	 * @see com.dalrodex.ads.AdConfiguration#getAdConfigurationMap()
	 */
	@Override
	public Map<AdConfigurationParameters, List<String>> getAdConfigurationMap() {
		// Returns the live concurrent map, which the next successful parse clears and refills in
		// place.
		return mAdConfigurationParametersStringMap;
	}

	/**
	 * @see com.dalrodex.ads.AdConfiguration#getId()
	 */
	@Override
	public String getId() {
		return mJsonId;
	}

	@Override
	public String getProviderId(String provider, String idType) {
		// Lower-cases but does not trim, so the arguments must already be trimmed to match the
		// stored keys.
		String providerLower = provider.toLowerCase(Locale.US);
		String idTypeLower = idType.toLowerCase(Locale.US);

		String idValue = null;

		if (mAdProviderToIdTypeToValueMap.containsKey(providerLower)) {
			Map<String, String> idTypeToValueMap =  mAdProviderToIdTypeToValueMap.get(providerLower);

			if (idTypeToValueMap.containsKey(idTypeLower)) {
				idValue = idTypeToValueMap.get(idTypeLower);
			}
		}

		return idValue;
	}

	/**
	 * @see com.dalrodex.ads.AdConfiguration#syncConfiguration()
	 */
	@Override
	public void syncConfiguration() {
		long syncStartTime = System.currentTimeMillis();

		// Check if we should actually do the syncing (game might be calling us too much, we don't want it to download the file each time
		if ((syncStartTime - mLastSyncMillis) < MIN_INTERVAL_BETWEEN_SYNCS && !DalrodexConfig.getInstance().getDebugMode()) {
			if (L.isEnabled()) {
				L.d("%s - Not enough time has passed since last sync, skipping sync!",
						"Ads_Management");
			}
		} else {
			if (L.isEnabled()) {
				if ((syncStartTime - mLastSyncMillis) >= MIN_INTERVAL_BETWEEN_SYNCS) {
					L.d("%s - Time between syncs is larger than minimum interval. Starting AdsConfig sync...",
							"Ads_Management");
				} else {
					L.d("%s - Debug Enabled Forcing AdsConfig sync...",
							"Ads_Management");
				}
			}

			AdManager.report("DownloadingConfig/Started");

			AndroidDownloader.asyncDownloadFileAsString(mConfigSyncUrl, JSON_DOWNLOAD_TIMEOUT,
				new ConfigSyncCallback());

			// The timestamp moves forward as soon as the download starts, so a failed download
			// still blocks retries for the whole interval.
			mLastSyncMillis = syncStartTime;
		}
	}

}
