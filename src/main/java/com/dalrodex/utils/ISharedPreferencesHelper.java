/*
 * Declares apply for two editor kinds: SharedPreferences.Editor and FilePref.Editor.
 */
package com.dalrodex.utils;

import android.content.SharedPreferences;

public interface ISharedPreferencesHelper {

    void apply(SharedPreferences.Editor editor);

    void apply(FilePref.Editor editor);
}
