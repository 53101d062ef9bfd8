/*
 * Provides location services on Android through a Google Play services client and keeps the last
 * location in the shared storage service as a small binary record. setListener must be called
 * before onStart, because every connection callback calls the listener without a null check. After
 * the client connects, retrieveLocation reads the last known fix and hands it to a background
 * task. That task reverse-geocodes the fix to a country code, adds a continent from Continents and
 * delivers the result on the main thread.
 */
package com.dalrodex.services.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.dalrodex.services.ServicesProvider;
import com.dalrodex.services.storage.StorageServices;
import com.dalrodex.utils.AppContextHolder;
import com.dalrodex.utils.L;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

public class AndroidLocationServices implements LocationServices,
GoogleApiClient.OnConnectionFailedListener, GoogleApiClient.ConnectionCallbacks {
	private LocationServicesListener mListener;
	private Context					mContext		= AppContextHolder.getApplicationContext();
	/**
	 * The client is built when the object is created, with this object as both callback listeners,
	 * so callbacks begin only after onStart calls connect.
	 */
	private GoogleApiClient			mLocationClient	= new GoogleApiClient.Builder(mContext)
					.addApi(com.google.android.gms.location.LocationServices.API).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).build();
	
	@Override
	public boolean isLocationSupported() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
	}
	
	/**
	 * Reads the record that saveLocationToPersistentStorage writes, in big-endian ByteBuffer
	 * order: latitude and longitude as 8-byte doubles, then a 4-byte country length and its bytes,
	 * then a 4-byte continent length and its bytes. The time is not stored, so a loaded Location
	 * always has time 0. If the key is absent, the result is null.
	 */
	@Override
	public Location loadLocationFromPersistentStorage() {
		StorageServices storage = ServicesProvider.instance.getStorageServices();
		Location location = null;
		
		if (storage.propertyExists(LocationServices.LOCATION_STORAGE_KEY)) {
			ByteBuffer locationBuff = ByteBuffer.wrap(storage.getProperty(LocationServices.LOCATION_STORAGE_KEY));
			double latitude = locationBuff.getDouble();
			double longitude = locationBuff.getDouble();
			
			int length = locationBuff.getInt();
			byte[] countryBuff = new byte[length];
			String country = null;
			// A length of 0 reads nothing and leaves the string null, so an empty continent that
			// was saved comes back as null.
			if (length > 0) {
				locationBuff.get(countryBuff);	
				country = new String(countryBuff);
			}
			
			length = locationBuff.getInt();
			byte[] continentBuff = new byte[length];
			String continent = null;
			if (length > 0) {
				locationBuff.get(continentBuff);	
				continent = new String(continentBuff);
			}
			
			location = new Location(latitude, longitude, 0, country, continent);
		} else {
			if (L.isEnabled()) {
				L.d("Location not set in persistent storage.");
			}
		}
		
		return location;
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {		
		mListener.onLocationConnected();		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		mListener.onLocationConnectionFailed();        
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mListener.onLocationDisconnected();
	}
	
	@Override
	public void onStart() {
		mLocationClient.connect();
	}
	
	@Override
	public void onStop() {
		mLocationClient.disconnect();
	}
	
	/**
	 * Uses the fused provider's last known fix, so the client should already be connected. With no
	 * fix, the listener gets null at once on the calling thread; otherwise it is called later on
	 * the main thread after geocoding.
	 */
	@Override
	public void retrieveLocation(LocationListener listener) {
		android.location.Location location = com.google.android.gms.location.LocationServices.FusedLocationApi.getLastLocation(mLocationClient);
		if (location != null) {
			new GetAddressTask(mContext, listener).execute(location);
		} else {
			listener.onLocationAvailable(null);
		}

	}
	
	/**
	 * The country must be non-null here, because a null one throws before anything is written. A
	 * missing continent is written with length 0, which loading reads back as null.
	 */
	@Override
	public void saveLocationToPersistentStorage(Location location) {
		try {
			String continent = location.getmContinentCode() == null ? "" : location.getmContinentCode();
			// The buffer holds 16 bytes for the two doubles, plus 4 bytes per length prefix, plus
			// the string lengths. For example, country "US" and continent "NORTH_AMERICA" give
			// 16+4+2+4+13 = 39 bytes.
			ByteBuffer buff = ByteBuffer.allocate(16+4+location.getmCountryCode().length()+4+continent.length());
			
			buff.putDouble(location.getmLatitude());
			buff.putDouble(location.getmLongitude());
			
			buff.putInt(location.getmCountryCode().length());
			buff.put(location.getmCountryCode().getBytes("UTF-8"));
			
			buff.putInt(continent.length());
			buff.put(continent.getBytes("UTF-8"));
			
			ServicesProvider.instance.getStorageServices().setProperty(LocationServices.LOCATION_STORAGE_KEY, buff.array());
		} catch (IOException e) {
			if (L.isEnabled()) {
				L.e("Unable to write location data to persistent storage");
			}
		}
	}
	
	@Override
	public void setListener(LocationServicesListener listener) {		
		mListener = listener;
	}
	
	/**
	 * Runs the geocoder lookup off the main thread. Its own mListener and mContext fields hide the
	 * outer class's fields, so the listener it calls is the one passed to retrieveLocation.
	 */
	private class GetAddressTask extends AsyncTask<android.location.Location, Void, Location> {
        LocationListener           mListener;
        Context                    mContext;

        public GetAddressTask(Context context, LocationListener listener) {
            super();
            mContext = context;
            mListener = listener;
        }

        @Override
        protected Location doInBackground(android.location.Location... params) {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            android.location.Location loc = params[0];
            List<Address> addresses = null;
            Location result = null;
            // Only one address is asked for. An IOException from the geocoder service, or an
            // IllegalArgumentException for out-of-range coordinates, makes the task deliver null.
            try {
                addresses = geocoder.getFromLocation(loc.getLatitude(),
                		loc.getLongitude(), 1);
            } catch (IOException ex) {
                return result;
            } catch (IllegalArgumentException ex) {
                return result;
            }
                        
			if (addresses != null && addresses.size() > 0) {
				Address address = addresses.get(0);
				
				// The fix time is kept in the result, but saving drops it. The continent is null
				// when Continents has no entry for the country code.
				result = new Location(loc.getLatitude(), loc.getLongitude(), loc.getTime(), 
						address.getCountryCode(), Continents.fromLocation(address.getCountryCode()));				
			} else {
				result = null;
			}
			
            return result;
        }

        /**
         * AsyncTask runs this on the main thread, so the listener is called there with the
         * geocoded Location or with null.
         */
        @Override
        protected void onPostExecute(Location address) {
            mListener.onLocationAvailable(address);
        }
    }
	

}
