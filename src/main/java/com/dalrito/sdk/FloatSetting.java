/*
 * Float-typed setting that takes its starting value from SharedPreferences under the setting's
 * numeric key. It parses text with Float.valueOf and writes back with putFloat.
 */
package com.dalrito.sdk;

import android.content.SharedPreferences;

public class FloatSetting extends Setting {

    public FloatSetting(RemoteConfig sdk, int id, float defaultValue) {
        super(sdk, id, Float.valueOf(defaultValue));
    }

    protected Float readFloat(Float defaultValue) {
        return Float.valueOf(this.sdk.preferences.getFloat(this.key, defaultValue.floatValue()));
    }

    /**
     * Float.valueOf throws NumberFormatException on non-numeric text.
     */
    protected Float load(String value) {
        return Float.valueOf(value);
    }

    @Override
    protected Object normalize(Object readDefault) {
        return readFloat((Float) readDefault);
    }

    /**
     * Casts the current value to Float, so a value of any other type fails here with
     * ClassCastException.
     */
    @Override
    protected void write(SharedPreferences.Editor editor) {
        editor.putFloat(this.key, ((Float) this.value).floatValue());
    }

    @Override
    protected Object parse(String value) {
        return load(value);
    }
}
