package com.dalrodex.utils;

/**
 * Each read method returns the supplied default when the key is missing.
 */
public interface SettingsLoader {

	/**
	 * Returns the external settings file name. 
	 * This type of SettingsLoader class loads the settings from this file.
	 * 
	 * @return the external settings file name for this settings configuration, 
	 * or NULL if this type of configuration doesn't support external settings.
	 */
	String getExternalSettingsFileName();
	
	/**
	 * Indicates whether the SDK should load settings
	 * from an external file or use the internal default settings.
	 *  
	 * @return true if settings should be loaded from an external file
	 * false if settings should use the defaults.
	 */
	boolean isUsingExternalSettings();
	
	/**
	 * Reads a string
	 * 
	 * @param key the name of the string
	 * @param defaultValue the value to return if the key is missing
	 * @return the string matching the key or the defaultValue 
	 */
	String readString(String key, String defaultValue);
	
	/**
	 * Reads an int
	 * 
	 * @param key the name of the int
	 * @param defaultValue the value to return if the key is missing
	 * @return the int matching the key or the defaultValue
	 */
	int readInt(String key, int defaultValue);

    /**
     * Reads a long 
     * 
     * @param key the name of the long
     * @param defaultValue the value to return if the key is missing
     * @return the long matching the key or the defaultValue 
     */
    long readLong(String key, long defaultValue); 
	
	/**
	 * Reads a float
	 * 
	 * @param key the name of the float
	 * @param defaultValue the value to return if the key is missing
	 * @return the float matching the key or the defaultValue
	 */
	float readFloat(String key, float defaultValue);
	
	/**
	 * Reads a boolean
	 * 
	 * @param key the name of the boolean
	 * @param defaultValue the value to return if the key is missing
	 * @return the boolean matching the key or the defaultValue
	 */
	boolean readBoolean(String key, boolean defaultValue);
}
