/*
 * Receives the result of one location lookup, which may be null when no fix or address was found.
 */
package com.dalrodex.services.location;

public interface LocationListener {
	public void onLocationAvailable(Location location);
}
