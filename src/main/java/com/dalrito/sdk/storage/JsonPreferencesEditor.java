/*
 * Edits a snapshot of the JSON object that JsonPreferences read when the editor was made,
 * recording each touched key. commit rewrites the file with the whole snapshot, so keys written
 * through another editor after this snapshot was taken are overwritten, then calls every
 * registered listener once per recorded key. The SharedPreferences.Editor put, remove and clear
 * methods delegate to the store, removeKey and removeAll methods.
 */
package com.dalrito.sdk.storage;

import android.content.SharedPreferences;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPreferencesEditor implements SharedPreferences.Editor
{
  private JSONObject json;
  /**
   * A set, so a key written several times is reported once; commit does not clear it, so a second
   * commit on the same editor reports the same keys again.
   */
  private Set changedKeys;
  final JsonPreferences prefs;

  public JsonPreferencesEditor (JsonPreferences prefs)
  {
    this.prefs  = prefs;
    json        = prefs.readJsonObject();
    changedKeys = new HashSet();
  }

  public JsonPreferencesEditor removeAll ()
  {
    // Copy the keys first: removing while iterating the live key set is not allowed.
    List keyList = new ArrayList();
    Iterator keys = json.keys();
    while (keys.hasNext())
      keyList.add(keys.next());
    for (Object key : keyList)
      removeKey((String)key);
    return this;
  }

  public JsonPreferencesEditor removeKey (String key)
  {
    json.remove(key);
    changedKeys.add(key);
    return this;
  }

  public JsonPreferencesEditor storeFloat (String key, float value)
  {
    // org.json refuses NaN and infinite numbers; the JSONException is swallowed and the key is
    // neither stored nor recorded.
    try {
      json.put(key, value);
      changedKeys.add(key);
    }
    catch (JSONException ignored) {
    }
    return this;
  }

  public JsonPreferencesEditor storeInt (String key, int value)
  {
    try {
      json.put(key, value);
      changedKeys.add(key);
    }
    catch (JSONException ignored) {
    }
    return this;
  }

  public JsonPreferencesEditor storeLong (String key, long value)
  {
    try {
      json.put(key, value);
      changedKeys.add(key);
    }
    catch (JSONException ignored) {
    }
    return this;
  }

  public JsonPreferencesEditor storeString (String key, String value)
  {
    try {
      // A null value removes the mapping in org.json, and the key is still reported as changed.
      json.put(key, value);
      changedKeys.add(key);
    }
    catch (JSONException ignored) {
    }
    return this;
  }

  public JsonPreferencesEditor storeStringSet (String key, Set values)
  {
    try {
      json.put(key, new JSONArray(values));
      changedKeys.add(key);
    }
    catch (JSONException ignored) {
    }
    return this;
  }

  public JsonPreferencesEditor storeBoolean (String key, boolean value)
  {
    try {
      json.put(key, value);
      changedKeys.add(key);
    }
    catch (JSONException ignored) {
    }
    return this;
  }

  @Override
  public void apply ()
  {
    // apply writes synchronously through commit and drops its result.
    commit();
  }

  @Override
  public SharedPreferences.Editor clear ()
  {
    removeAll();
    return this;
  }

  @Override
  public boolean commit ()
  {
    FileOutputStream stream = null;
    try {
      stream = new FileOutputStream(prefs.file);
    }
    catch (FileNotFoundException e) {
      return false;
    }
    try {
      // The file was truncated when opened, and the text is encoded with the platform default
      // charset, the same charset readJsonObject decodes with.
      stream.write(json.toString().getBytes());
      // Listeners run on the calling thread after the write and before the stream is closed.
      for (Object listener : prefs.listeners.keySet()) {
        final SharedPreferences.OnSharedPreferenceChangeListener l = (SharedPreferences.OnSharedPreferenceChangeListener)listener;
        for (final Object changedKey : changedKeys) {
          l.onSharedPreferenceChanged(prefs, (String)changedKey);
        }
      }
      return true;
    }
    catch (IOException e) {
      return false;
    }
    finally {
      // Returning from finally replaces any earlier result, so a failed close reports false even
      // after a successful write.
      try {
        stream.close();
      }
      catch (IOException ignored) {
        return false;
      }
    }
  }

  @Override
  public SharedPreferences.Editor putBoolean (String key, boolean value)
  {
    return storeBoolean(key, value);
  }

  @Override
  public SharedPreferences.Editor putFloat (String key, float value)
  {
    return storeFloat(key, value);
  }

  @Override
  public SharedPreferences.Editor putInt (String key, int value)
  {
    return storeInt(key, value);
  }

  @Override
  public SharedPreferences.Editor putLong (String key, long value)
  {
    return storeLong(key, value);
  }

  @Override
  public SharedPreferences.Editor putString (String key, String value)
  {
    return storeString(key, value);
  }

  @Override
  public SharedPreferences.Editor putStringSet (String key, Set values)
  {
    return storeStringSet(key, values);
  }

  @Override
  public SharedPreferences.Editor remove (String key)
  {
    return removeKey(key);
  }
}
