package com.dalrito.sdk;

/**
 * Where an event is sent: its lower-case name is the path under the tracking endpoint. The
 * ordinal travels in the service intent, so the order must not change.
 */
public enum EventType {
	/**
	 * sendKept follows this order, so INSTALLS go out before EVENTS.
	 */
	INSTALLS,
	EVENTS
}
