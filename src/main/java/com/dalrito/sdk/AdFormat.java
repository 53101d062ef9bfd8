package com.dalrito.sdk;

/**
 * The format of an ad in an ad event.
 */
public enum AdFormat {
	BANNER("banner"),
	INTERSTITIAL("interstitial"),
	VIDEO("video");

	/**
	 * This string goes over the wire, so renaming a constant leaves it unchanged.
	 */
	public final String value;

	AdFormat(String value) {
		this.value = value;
	}
}
