package com.dalrito.sdk;

/**
 * The JSON keys of an event payload, as they go over the wire.
 */
public enum PayloadKey {
	VALUE_FLOAT("float_value"),
	VALUE_LONG("long_value"),
	INSTALL_TIME("install_time"),
	AD_ACTION("ad_action"),
	AD_FORMAT("ad_format"),
	EVENT_CLASS("class"),
	GENDER("gender"),
	AGE("age"),
	CURRENCY_CODE("currency"),
	BASELINE("baseline"),
	TIMESTAMP("timestamp"),
	UPDATE_TIME("update_time"),
	NAME("name"),
	AD_NETWORK("ad_network"),
	REF_STRING("referrer");

	/**
	 * The wire key, e.g. "class" for EVENT_CLASS; changing a string changes the payloads sent.
	 */
	public final String key;

	PayloadKey(String key) {
		this.key = key;
	}
}
