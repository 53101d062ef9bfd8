package com.dalrito.sdk;

/**
 * Routing rules for the resource caches (one per cached model, by cache type and name).
 */
public interface AdDatabase {
	/**
	 * A rule is identified by the type and name pair, and deleting takes the same pair.
	 */
	void addRoutingRule(String type, String name);

	void deleteRoutingRule(String type, String name);
}
