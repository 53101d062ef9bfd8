package com.dalrodex.playscapeapp;

/**
 * Interface that provides basic Resources functions
 */
public interface IResources {
	/**
	 * Implementations return null when the name is missing.
	 */
	public String getString(String name);

	public String[] getStringArray(String name);
}
