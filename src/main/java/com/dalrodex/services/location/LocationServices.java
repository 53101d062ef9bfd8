/*
 * Defines the location service contract: connection lifecycle, an asynchronous lookup, and saving
 * and loading the last location.
 */
package com.dalrodex.services.location;

public interface LocationServices {
	/**
	 * This key is used in the storage service to hold the binary location record.
	 */
	public static final String LOCATION_STORAGE_KEY = "Location";
	
	public boolean isLocationSupported();
	public void retrieveLocation(LocationListener listener);
	public void setListener(LocationServicesListener listener);
	public void onStart();
	public void onStop();
	public void	saveLocationToPersistentStorage(Location location);
	public Location loadLocationFromPersistentStorage();
}
