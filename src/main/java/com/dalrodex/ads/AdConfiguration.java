package com.dalrodex.ads;

import java.util.List;
import java.util.Map;

/**
 * Ad configuration interface.
 * The config map contains data of the following format:
 * <i>Country code/continent code</i> -> <i>Operating system</i> -> <i>Media type</i> -> List of provider Ids
 * To allow default values, use the wildcard character as the location key ("*").
 */
public interface AdConfiguration {
	
	/**
	 * Device constants form the operating-system part of a configuration key; AdLogic only ever
	 * looks up ANDROID_DEVICE.
	 */
	static final String IOS_DEVICE = "IOS";
	static final String ANDROID_DEVICE = "ANDROID";
	
	/**
	 * These media type strings are the media-type part of configuration map keys, and differ from
	 * the suffixes AdLogic uses for its provider registry keys.
	 */
	static final String MEDIA_TYPE_BANNER = "BANNER";
	static final String MEDIA_TYPE_VIDEO = "VIDEO";
	static final String MEDIA_TYPE_INCENTIVISED_VIDEO = "INCENTIVISED_VIDEO";
	static final String MEDIA_TYPE_INTERSTITIAL = "INTERSTITIAL";
	
	/**
	 * Get a map which consists of an AdConfigurationParameters as the key and a list of provider ids as the value.
	 * @return map
	 */
	public Map<AdConfigurationParameters, List<String>> getAdConfigurationMap();
	
	/**
	 * Get configuration Id
	 * @return configuration Id
	 */
	public String getId();
	
	/**
	 * Extract Ad provider Id from configuration
	 * @return provider Id
	 */
	public String getProviderId(String defaultKey, String key);
	
	/**
	 * Sync the configuration file.
	 */
	public void syncConfiguration();
}
