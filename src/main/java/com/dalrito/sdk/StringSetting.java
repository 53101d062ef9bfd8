/*
 * String-typed setting that takes its starting value from SharedPreferences under the setting's
 * numeric key. Text is used unparsed, and putString writes it back.
 */
package com.dalrito.sdk;

import android.content.SharedPreferences;

public class StringSetting extends Setting {

    public StringSetting(RemoteConfig sdk, int id, String defaultValue) {
        super(sdk, id, defaultValue);
    }

    @Override
    protected Object normalize(Object readDefault) {
        return readString((String) readDefault);
    }

    protected String load(String value) {
        return value;
    }

    @Override
    protected void write(SharedPreferences.Editor editor) {
        // Putting a null string is the same as removing the key, so a later read falls back to the
        // default.
        editor.putString(this.key, (String) this.value);
    }

    @Override
    protected Object parse(String value) {
        return load(value);
    }

    protected String readString(String defaultValue) {
        return this.sdk.preferences.getString(this.key, defaultValue);
    }
}
