/*
 * Long-typed setting that takes its starting value from SharedPreferences under the setting's
 * numeric key. It parses text with Long.valueOf and writes back with putLong.
 */
package com.dalrito.sdk;

import android.content.SharedPreferences;

public class LongSetting extends Setting {

    /**
     * Widens an int default to long and delegates, so the default is boxed as the Long that
     * readLong and write cast to.
     */
    public LongSetting(RemoteConfig sdk, int id, int defaultValue) {
        this(sdk, id, (long) defaultValue);
    }

    public LongSetting(RemoteConfig sdk, int id, long defaultValue) {
        super(sdk, id, Long.valueOf(defaultValue));
    }

    protected Long readLong(Long defaultValue) {
        return Long.valueOf(this.sdk.preferences.getLong(this.key, defaultValue.longValue()));
    }

    /**
     * Long.valueOf throws NumberFormatException on non-numeric or out-of-range text.
     */
    protected Long load(String value) {
        return Long.valueOf(value);
    }

    @Override
    protected Object normalize(Object readDefault) {
        return readLong((Long) readDefault);
    }

    /**
     * Casts the current value to Long, so a value of another type fails with ClassCastException.
     */
    @Override
    protected void write(SharedPreferences.Editor editor) {
        editor.putLong(this.key, ((Long) this.value).longValue());
    }

    @Override
    protected Object parse(String value) {
        return load(value);
    }
}
