/*
 * Holds one geocoded position: latitude, longitude, fix time, country code and continent string.
 * The fields are set only by the constructor and are read back through getters. Locations loaded
 * from storage always carry time 0.
 */
package com.dalrodex.services.location;

public class Location {
	private double      mLongitude;
	private double      mLatitude;
	private long        mTime;
	private String      mCountryCode;
	private String      mContinentCode;

	/**
	 * The constructor takes latitude before longitude, which is the reverse of the field
	 * declaration order; callers pass latitude first.
	 */
	public Location(double latitude, double longitude, long time, String countryCode, String continentCode) {
	    mLongitude = longitude;
	    mLatitude = latitude;
	    mTime = time;
	    mCountryCode = countryCode;
	    mContinentCode = continentCode;
	}
	
    public String getmContinentCode() {
        return mContinentCode;
    }

    public String getmCountryCode() {
        return mCountryCode;
    }

    public double getmLatitude() {
        return mLatitude;
    }

    public double getmLongitude() {
        return mLongitude;
    }

    public long getmTime() {
        return mTime;
    }
}
