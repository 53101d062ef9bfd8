package com.dalrito.sdk;

import android.util.SparseArray;

import com.dalrito.sdk.storage.RecordLog;

/**
 * This class contains the different possible states of this SDK service.
 */
public class ServiceState {
	
	/* * *********************************************************************
	 * Class Fields
	 ***********************************************************************/
	
	/* must be created before the constants below register themselves */
	private static final SparseArray registry = new SparseArray();
	
	/* default, but not set */
	public static final ServiceState UNSET = new ServiceState(-1);
	
	/* normal operation */
	public static final ServiceState NORMAL = new ServiceState(0);
	
	/* forced state (always enabled) */
	public static final ServiceState FORCED = new ServiceState(1);
	
	/* service is suspended for a time */
	public static final ServiceState SUSPENDED = new ServiceState(2);
	
	/* * *********************************************************************
	 * Instance Fields
	 ***********************************************************************/
	
	private final int value;
	
	/* * *********************************************************************
	 * Public Static Methods
	 ***********************************************************************/
	
	/**
	 * Gets the constant associated with a given property value.  This method
	 * never creates a new instance.
	 * @param newValue the property value
	 * @return the service state with this property value
	 */
	public static ServiceState fromValue(int newValue) {
		// Lookup by value means every instance is one of the constants below; fromValue never
		// creates a new one.
		final ServiceState result = (ServiceState)registry.get(newValue);
		if (result == null) {
			// Unknown values throw instead of returning UNSET; callers such as setState catch
			// this.
			throw new IllegalArgumentException("[142] "+
					Integer.toString(newValue));
		}
		return result;
	}
	
	/* * *********************************************************************
	 * Constructors
	 ***********************************************************************/
	
	/**
	 * Makes a new instance of this class.
	 * @param newValue the identifying property value
	 */
	private ServiceState(int newValue) {
		value = newValue;
		// On a duplicate value the first constant keeps the registry slot and the later one cannot
		// be found by fromValue.
		if (registry.get(newValue) != null) {
			/*
			This can only happen if there is a duplicate definition in this
			class.  That is a coding error.
			*/
			RecordLog.log(54, 190, newValue);
		} else {
			registry.put(newValue, this);
		}
	}
	
	/* * *********************************************************************
	 * Public Methods
	 ***********************************************************************/
	
	/**
	 * Gets the numeric property value associated with this type.
	 * @return the numeric property value
	 */
	public int getValue() {
		return value;
	}
	
	/**
	 * {@inheritDoc}
	 * This method implements a reference comparison.  A unique instance is
	 * created for each constant.
	 */
	@Override
	public boolean equals(Object obj) {
		// Reference equality is correct only because each value has a single shared instance.
		return obj == this;
	}
}
