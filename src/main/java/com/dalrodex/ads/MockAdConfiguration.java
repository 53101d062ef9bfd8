package com.dalrodex.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Mock AdConfiguration that contains basic information so that the dispatcher can decide which provider belongs to which type..
 *
 */
public class MockAdConfiguration implements AdConfiguration {

	// The map for storing the basic type ad to providers
	private final Map<AdConfigurationParameters, List<String>> mMap = new HashMap<AdConfigurationParameters, List<String>>();

	/**
	 * Constructor - only place to update the list of providers used from the mock list
	 */
	public MockAdConfiguration(String providerId) {
		// Provider names here must match the names the provider lookup expects, including their
		// case.
		List<String> videoProviderList = new ArrayList<String>();
		videoProviderList.add("Vungle");
		// "*" is used as the location, standing for a rule that applies to any location.
		mMap.put(new AdConfigurationParameters("*", "ANDROID", "VIDEO"), videoProviderList);
		
		List<String> interstitialProviderList = new ArrayList<String>();
		interstitialProviderList.add("MoPub");
		interstitialProviderList.add("Chartboost");
		// The list order is the order in which providers are tried: MoPub first, then Chartboost.
		mMap.put(new AdConfigurationParameters("*", "ANDROID", "INTERSTITIAL"), interstitialProviderList);

		List<String> bannerProviderList = new ArrayList<String>();
		bannerProviderList.add("MoPub");
		mMap.put(new AdConfigurationParameters("*", "ANDROID", "BANNER"), bannerProviderList);

	}

	/**
	 * @see com.dalrodex.ads.AdConfiguration#getAdConfigurationMap()
	 */
	@Override
	public Map<AdConfigurationParameters, List<String>> getAdConfigurationMap() {
		return mMap;
	}

	@Override
	public String getId() {
		// Has no Id and no provider ids; callers get null for both.
		return null;
	}

	@Override
	public String getProviderId(String provider, String idType) {
		return null;
	}

	/**
	 * @see com.dalrodex.ads.AdConfiguration#syncConfiguration()
	 */
	@Override
	public void syncConfiguration() {
		// There's no need to do anything here with the mock - the configuration is already set in the constructor

	}

}
