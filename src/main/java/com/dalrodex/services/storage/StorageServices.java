package com.dalrodex.services.storage;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Allows you to keep some value locally on the device.
 */
public interface StorageServices {

    /**
     * Call this function to store a value on the Device itself, its not secure if the device is rooted.
     *
     * @param key   A unique property name.
     * @param value The value itself.
     */
    void setProperty(String key, byte[] value) throws IOException;

    /**
     * Call this function to get a value previously been saved on the Device.
     *
     * @param key The unique property name.
     * @return The value if one was previously set, otherwise, null is returned.
     */
    byte[] getProperty(String key);


    /**
     * Opens a stream for writing a file meant to be visible outside the app; the caller must close
     * it.
     */
    OutputStream openDownlodableFile(String filename) throws IOException;

    /**
     * Call this function to check if an value has previously been saved.
     *
     * @param key The unique identifier.
     * @return True if the value has previously been saved and false if no such value exists.
     */
    boolean propertyExists(String key);


    /**
     * Call this function to remove a value previously been saved.
     *
     * @param key The unique identifier.
     */
    void removeProperty(String key);


    /**
     * Reads a whole file from the same private storage as the properties; throws if the file is
     * missing.
     */
    byte[] readFileBytes(String filePath) throws IOException;
}
