package com.dalrito.sdk;

/**
 * What happened to an ad in an ad event.
 */
public enum AdAction {
	IMPRESSION("impression"),
	CLICK("click");

	/**
	 * This string goes over the wire, so renaming a constant leaves it unchanged.
	 */
	public final String value;

	AdAction(String value) {
		this.value = value;
	}
}
