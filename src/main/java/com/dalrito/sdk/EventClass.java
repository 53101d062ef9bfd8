package com.dalrito.sdk;

/**
 * The kind of an event, sent as its code under {@link PayloadKey#EVENT_CLASS}.
 */
public enum EventClass {
	FIRST_INSTALLATION(1),
	REFERRAL(2),
	AD(3),
	BINARY(4),
	ACCUMULATED(5),
	TRANSACTION(6),
	SOCIAL(7);

	public final int code;

	EventClass(int code) {
		this.code = code;
	}
}
