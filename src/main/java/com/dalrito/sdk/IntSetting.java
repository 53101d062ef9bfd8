/*
 * Integer-typed setting that takes its starting value from SharedPreferences under the setting's
 * numeric key. It parses text with Integer.valueOf and writes back with putInt.
 */
package com.dalrito.sdk;

import android.content.SharedPreferences;

public class IntSetting extends Setting {

    public IntSetting(RemoteConfig sdk, int id, int defaultValue) {
        super(sdk, id, Integer.valueOf(defaultValue));
    }

    protected Integer readInt(Integer defaultValue) {
        return Integer.valueOf(this.sdk.preferences.getInt(this.key, defaultValue.intValue()));
    }

    /**
     * Integer.valueOf throws NumberFormatException on non-numeric or out-of-range text.
     */
    protected Integer load(String value) {
        return Integer.valueOf(value);
    }

    @Override
    protected Object normalize(Object readDefault) {
        return readInt((Integer) readDefault);
    }

    /**
     * Casts the current value to Integer, so a value of another type fails with
     * ClassCastException.
     */
    @Override
    protected void write(SharedPreferences.Editor editor) {
        editor.putInt(this.key, ((Integer) this.value).intValue());
    }

    @Override
    protected Object parse(String value) {
        return load(value);
    }
}
