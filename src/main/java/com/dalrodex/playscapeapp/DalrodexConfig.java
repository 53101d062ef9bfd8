/*
 * Serves configuration values by key from an IResources source through one shared instance, with
 * typed getters on top. Every lookup goes through readFromConfig, which prefers the 'user_'
 * prefixed key when it has a non-empty value and otherwise reads the plain key. Some numeric
 * getters parse through readAsInt, readAsFloat or readAsLong and raise a descriptive exception,
 * while others call Integer.valueOf or Integer.parseInt directly. setContext must run first: it
 * installs the source and sets the debug flag that selects '_test' keys for a few URLs and ids.
 */
package com.dalrodex.playscapeapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.nfc.FormatException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Public class that provides access to configurable values defined by DalrodexConfig.xml file
 * DalrodexConfig class provides singleton access via getInstance()
 * Class can provide internal and public keys
 */
public class DalrodexConfig {

	/**
	 * Stays null until setContext runs, and until then readFromConfig returns null for every key.
	 */
	private IResources mConfig;
	private static final DalrodexConfig sInstance = new DalrodexConfig();
	/**
	 * Set from the application's FLAG_DEBUGGABLE in setContext and false before that;
	 * getTagApiUrl, getGCMAPIurl and getGoogleSenderId branch on it.
	 */
	private boolean mIsDebug;
	private Context mContext;
	
	DalrodexConfig() {

	}
	
	/**
	 * Lowercases every character and puts '_' before each upper-case letter except the first.
	 * Consecutive capitals are split one by one, so "GCMApi" becomes "g_c_m_api", and an empty
	 * string gives "".
	 */
	private static String camelToSnake(String str) {
        StringBuilder b = new StringBuilder();
        for(int i = 0; i < str.length(); i++) {
                // Add "_" if this upper-case letter is not the first char of the string.
                if (Character.isUpperCase(str.charAt(i)) && i > 0) {
                        b.append("_");
                }
                b.append(Character.toLowerCase(str.charAt(i)));
        }
        return b.toString();
}

	public static DalrodexConfig getInstance() {
		return sInstance;
	}

	/**
	 * A missing key reaches Float.parseFloat as null, which throws NullPointerException rather
	 * than NumberFormatException, so it is not turned into the descriptive exception.
	 */
	private float readAsFloat(String name) throws Exception {
		String value = readFromConfig(name);
		try {
			return Float.parseFloat(value);
		} catch (NumberFormatException e) {
			throw new Exception(String.format("Error reading %s from config. It exits but is not a float", name));
		}
	}

	/**
	 * A missing key reaches Integer.parseInt as null, which throws NumberFormatException. It
	 * therefore surfaces as the same FormatException as a malformed value.
	 */
	private int readAsInt(String name) throws Exception {
		String value = readFromConfig(name);
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new FormatException(String.format("Error reading %s from config. It exits but is not an int", name));
		}
	}

	/**
	 * Long.parseLong also throws NumberFormatException on null, so a missing key and a non-numeric
	 * value both become a FormatException.
	 */
	private long readAsLong(String name) throws FormatException {
		String value = readFromConfig(name);
		try {
			return Long.parseLong(value);
		} catch (NumberFormatException e) {
			throw new FormatException(String.format("Error reading %s from config. It exits but is not a long", name));
		}
	}

	/**
	 * Attempt to read 'user_'+name from configuration file, if exists and filled with valid value return it.
	 * Otherwise read 'name' from configuration file
	 * @param name - name of the request option
	 * @return the value read
	 */
	private String readFromConfig(String name) {
		// Before setContext (a game that starts only the cross-promotion SDK) no key has a value.
		if (mConfig == null) {
			return null;
		}
		// Example: if "user_dalrodex_ads_config_url" is absent or empty, "dalrodex_ads_config_url"
		// is read instead. An empty user_ value never overrides the plain key.
		String value = mConfig.getString("user_" + name);
		if (TextUtils.isEmpty(value)) {
			value = mConfig.getString(name);
		}
		return value;
	}

	/**
	 * Attempt to read 'user_'+name from configuration file, if exists and filled with valid value return it.
	 * Otherwise read 'name' from configuration file
	 * @param name - name of the string-array
	 * @return the values read
	 */
	private String[] readStringArrayFromConfig(String name) {
		// A user_ array wins only when it is non-null and non-empty. This path reads mConfig
		// directly, so setContext must have run before any array lookup.
		String[] value = mConfig.getStringArray("user_" + name);
		if (value == null || value.length == 0) {
			value = mConfig.getStringArray(name);
		}
		return value;
	}

	public String getDalritoKey() {
		return readFromConfig("dalrodex_dalrito_key");
	}

	public int getAdsDelayIntervalBetweenFailuresMs() {
		String value = readFromConfig("dalrodex_ads_delay_interval_between_failures_ms");
		// Integer.valueOf throws NumberFormatException when the key is missing or the text is not
		// an int. This getter and the others like it declare nothing, so the unchecked exception
		// reaches the caller.
		return Integer.valueOf(value);
	}

	public int getAdsMaxDelayIntervalBetweenFailuresMs() {
		String value = readFromConfig("dalrodex_ads_max_delay_interval_between_failures_ms");
		return Integer.valueOf(value);
	}

	public int getAdsMinIntervalBetweenSyncs() {
		String value = readFromConfig("dalrodex_ads_min_interval_between_syncs");
		return Integer.valueOf(value);
	}

	public int getAdsRefreshIntervalSecs() {
		String value = readFromConfig("dalrodex_ads_refresh_interval_secs");
		return Integer.valueOf(value);
	}

	public int getAdsRetryWaitSecs() {
		String value = readFromConfig("dalrodex_ads_retry_wait_secs");
		return Integer.valueOf(value);
	}

	public boolean getDebugMode() {
		return mIsDebug;
	}

	public boolean getEnableAdsSystem() {
		String value = readFromConfig("dalrodex_ads_config_enable_ads_system");
		// Boolean.valueOf gives true only for "true", in any case. A missing key or any other text
		// gives false, and the same holds for the other boolean getters.
		return Boolean.valueOf(value);
	}

	public boolean getEnableABTestingSystem() {
		String value = readFromConfig("dalrodex_enable_ab_testing_system");
		return Boolean.valueOf(value);
	}
	
	public String getAdsConfigUrl() {
		return readFromConfig("dalrodex_ads_config_url");
	}

	public String getAdProviderId(String partner, String location) {
		// Example: partner "AdMob" and location "MainMenu" give the key
		// "dalrodex_ad_mob_main_menu".
		String key = "dalrodex_" + camelToSnake(partner) + "_" + camelToSnake(location);
		// The key only matches when partner and location are camel case that camelToSnake maps
		// onto the snake-case key in the config.
		return readFromConfig(key);
	}

	public String getAmazonABTestingAppPrivateKey() {
		return readFromConfig("dalrodex_amazon_abtesing_private_key");
	}

	public String getAmazonABTestingAppPublicKey() {
		return readFromConfig("dalrodex_amazon_abtesing_public_key");
	}

	public String getCPCategoriesUrl() {
		return readFromConfig("dalrodex_cp_categories_url");
	}

	public String getCPCatalogUrl() {
		return readFromConfig("dalrodex_cp_catalog_url");
	}

	/**
	 * The CP numeric getters go through readAsInt, readAsFloat or readAsLong, so callers must
	 * handle the checked exceptions these declare.
	 */
	public int getCPInitTimeout() throws Exception {
		return readAsInt("dalrodex_cp_init_timeout");
	}

	public String getCPMainCategory() {
		return readFromConfig("dalrodex_cp_catalog_main_category");
	}

	public String getCPNotificationDownloadUrl() {
		return readFromConfig("dalrodex_cp_notification_download_url");
	}

	public String getCPMissionsUrl() {
		return readFromConfig("dalrodex_cp_missions_url");
	}

	public String getCPResolutionsUrl() {
		return readFromConfig("dalrodex_cp_resolutions_url");
	}

	public float getCPSyncFailureRecedeFactor() throws Exception {
		return readAsFloat("dalrodex_cp_sync_failure_recede_factor");
	}

	public int getCPSyncInitialFailureDelayMin() throws Exception {
		return readAsInt("dalrodex_cp_sync_initial_failure_delay_min");
	}

	public int getCPSyncMaxFailureDelayMin() throws Exception {
		return readAsInt("dalrodex_cp_sync_max_failure_delay_min");
	}

	public long getCPSyncMaxMinutesFromLastLaunch() throws FormatException {
		return readAsLong("dalrodex_cp_sync_max_minutes_from_last_launch");
	}

	public int getCPSyncMaxRandomDelaySec() throws Exception {
		return readAsInt("dalrodex_cp_sync_max_random_delay_sec");
	}

	public int getCPSyncMinMinutesBetweenSyncs() throws Exception {
		return readAsInt("dalrodex_cp_sync_min_minutes_between_syncs");
	}

	public int getCPSyncMinRandomDelaySec() throws Exception {
		// This getter reads "dalrodex_cp_sync_random_delay_sec", not a key with "min" in its
		// name.
		return readAsInt("dalrodex_cp_sync_random_delay_sec");
	}

	public int getCPSyncPeriodicSyncMinutes() throws Exception {
		return readAsInt("dalrodex_cp_sync_periodic_sync_minutes");
	}

	public String getCPUserDataUpdateUrl() {
		return readFromConfig("dalrodex_cp_user_data_update_url");
	}

	public String getCPWelcomeNotificationUrl() {
		return readFromConfig("dalrodex_cp_welcome_notification_url");
	}

	public String getCPuserDataLoginUrl() {
		return readFromConfig("dalrodex_cp_user_data_login_url");
	}

	public String getGameApiKey() {
		return readFromConfig("dalrodex_ads_api_key");
	}

	/**
	 * Like the ads intervals, this throws an unchecked NumberFormatException when the key is
	 * missing or not an int.
	 */
	public int getIsAliveServiceRescheduleDelaySeconds() {
		String value = readFromConfig("dalrodex_is_alive_service_reschedule_delay_seconds");
		return Integer.valueOf(value);
	}

	public String getLanneRoCampaignId() {
		return readFromConfig("dalrodex_cp_lannero_campaign_id");
	}

	public String getPublishingKitVersion() {
		return readFromConfig("dalrodex_publishing_kit_version");
	}

	public String getRemoteLoggerCampaignId() {
		return readFromConfig("dalrodex_remote_logger_campaign_id");
	}

	public int getRemoteLoggerDumpSizeThresholdBytes() {
		String value = readFromConfig("dalrodex_remote_logger_dump_size_threshold_bytes");
		return Integer.valueOf(value);
	}

	public int getRemoteLoggerEntrySizeLimitBytes() {
		String value = readFromConfig("dalrodex_remote_logger_entry_size_limit_bytes");
		return Integer.valueOf(value);
	}

	public int getRemoteLoggerFileSizeLimitBytes() {
		String value = readFromConfig("dalrodex_remote_logger_file_size_limit_bytes");
		return Integer.valueOf(value);
	}

	public String getRemoteLoggerUrl() {
		return readFromConfig("dalrodex_remote_logger_url");
	}

	public String getReporterId() {
		return readFromConfig("dalrodex_reporter_id");
	}

	public String getTagApiUrl() {
		// A debuggable build reads the key with the "_test" suffix, and a release build reads the
		// plain key.
		if(getDebugMode()) {
			return readFromConfig("dalrodex_tag_api_url_test");
		} else {
			return readFromConfig("dalrodex_tag_api_url");
		}
	}
	
	public boolean getGAAutoActivityTracking() {
		
		return Boolean.valueOf(readFromConfig("ga_autoActivityTracking"));
	}
	
	public int getGADispatchPeriod() {
		// Integer.parseInt throws NumberFormatException both for a missing key and for non-numeric
		// text.
		return Integer.parseInt(readFromConfig("ga_dispatchPeriod"));
	}
	
	public boolean getGAReportUncaughtExceptions() {
		return Boolean.valueOf(readFromConfig("ga_reportUncaughtExceptions"));
	}
	
	public String getGATrackingId() {
		return readFromConfig("ga_trackingId");
	}
	
	public String getGCMAPIurl() {
		if(getDebugMode()) {
			return readFromConfig("dalrodex_gcm_api_url_test");
		} else {
			return readFromConfig("dalrodex_gcm_api_url");
		}
	}
	
	public String getGoogleSenderId(){
		if(getDebugMode()) {
			return readFromConfig("dalrodex_google_sender_id_test");
		} else {
			return readFromConfig("dalrodex_google_sender_id");
		}
	}
	
	/**
	 * Returns List of all defined Experiments in configuration file
	 */
	public List<ExperimentConfigElement> getAllExperimentsConfig() {
		List<ExperimentConfigElement> result = new ArrayList<ExperimentConfigElement>();
		// Experiments are numbered from 1 with no gaps: dalrodex_experiment_1,
		// dalrodex_experiment_2 and so on are read until one is missing or empty. An absent number
		// therefore ends the scan, and later entries are not read.
		int i = 1;
		String config[] = readStringArrayFromConfig(String.format("dalrodex_experiment_%d", i));
		while (config != null && config.length > 0) {
			// Element 0 is the experiment name, element 1 its type, and the rest its variables.
			// For example, {"exp", "ab", "a", "b"} gives the name "exp", the type "ab" and the
			// vars [a, b].
			String experimentName = config[0];
			String experimentType = config[1];
			List<String> vars = new ArrayList<String>();
			for (int j = 2; j < config.length; j++) {
				vars.add(config[j]);
			}
			result.add(new ExperimentConfigElement(experimentName, experimentType, vars));
			config = readStringArrayFromConfig(String.format("dalrodex_experiment_%d", ++i));
		}
		return result;
	}
	
	public boolean isPublishedByDalrodex() {
		return Boolean.valueOf(readFromConfig("dalrodex_is_published_by_dalrodex"));
	}

	/**
	 * Keeps the application context and derives mIsDebug from its ApplicationInfo flags. It then
	 * creates a new DalrodexConfigInternal that replaces any earlier source. Getters return null
	 * or parse failures until this has run.
	 */
	void setContext(Context context) {
		mContext = context.getApplicationContext();
        ApplicationInfo appInfo = mContext.getApplicationInfo();
        mIsDebug = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mConfig = new DalrodexConfigInternal(context);
	}
}
