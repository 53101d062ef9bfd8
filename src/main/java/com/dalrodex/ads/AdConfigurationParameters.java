package com.dalrodex.ads;

/**
 * Ad configuration parameters used as keys in ad configuration map.
 * 
 */
class AdConfigurationParameters {

	private String mLocationCode;
	private String mOperatingSystem;
	private String mMediaType;

	/**
	 * Any field may be null; hashCode and equals both tolerate null.
	 */
	public AdConfigurationParameters(String locationCode, String os, String mediaType) {
		mLocationCode = locationCode;
		mOperatingSystem = os;
		mMediaType = mediaType;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}

		// Two keys are equal only when location, media type and operating system all match
		// exactly, case included.
		if (obj instanceof AdConfigurationParameters) {
			AdConfigurationParameters blob = (AdConfigurationParameters) obj;
			return (same(mLocationCode, blob.mLocationCode) && same(mMediaType, blob.mMediaType) && same(mOperatingSystem,
					blob.mOperatingSystem));
		}
		return false;
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Location code
	 * @return location code
	 */
	public String getLocationCode() {
		return mLocationCode;
	}

	/**
	 * Media type
	 * @return media type
	 */
	public String getMediaType() {
		return mMediaType;
	}

	/**
	 * Operating system
	 * @return OS
	 */
	public String getOperatingSystem() {
		return mOperatingSystem;
	}

	@Override
	public int hashCode() {
		// XOR of the three field hashes makes the result independent of field order, so equal
		// objects always get equal hashes; a null field contributes nothing.
		int hash = 0;
		if (mOperatingSystem != null) {
			hash ^= mOperatingSystem.hashCode();
		}
		if (mMediaType != null) {
			hash ^= mMediaType.hashCode();
		}
		if (mLocationCode != null) {
			hash ^= mLocationCode.hashCode();
		}
		return hash;
	}



}
