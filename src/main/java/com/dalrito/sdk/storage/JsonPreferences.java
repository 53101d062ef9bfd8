/*
 * Implements SharedPreferences over one JSON object stored in a file inside a private app
 * directory obtained through getDir. Nothing is cached: every getter, contains and getAll reads
 * and parses the whole file through readJsonObject, so each call sees the last commit. Writes go
 * through JsonPreferencesEditor, which takes its own snapshot, rewrites the file and notifies the
 * listeners registered here.
 */
package com.dalrito.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonPreferences implements SharedPreferences
{
  private String fileName;
  /**
   * Listeners are weak keys with null values, so registration alone does not keep a listener
   * alive; the editor walks the key set on commit.
   */
  WeakHashMap listeners;

  /**
   * Read by JsonPreferencesEditor.commit, which overwrites this same file.
   */
  File file;

  public JsonPreferences (Context context, String fileName)
  {
    this.fileName  = fileName;
    file           = new File(context.getDir("P", Context.MODE_PRIVATE),
                              this.fileName);
    listeners      = new WeakHashMap();
  }

  /**
   * Any problem yields an empty object rather than an exception: a file over 1048576 bytes is
   * logged and skipped, a missing or unreadable file ends in the IOException catch, and text that
   * fails to parse is logged.
   */
  final JSONObject readJsonObject ()
  {
    long length = file.length();
    if (length > 1024 * 1024) {
      RecordLog.log(457, 458, fileName, 1024 * 1024, length);
      return new JSONObject();
    }
    byte[] data = new byte[(int)length];
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(file);
      // One read call may return fewer bytes than requested; the mismatch is logged and only the
      // count bytes read are parsed.
      int count = stream.read(data);
      if (count != length)
        RecordLog.log(457, 459, fileName, count, data.length);
      try {
        return new JSONObject(new String(data, 0, count));
      }
      catch (JSONException e) {
        RecordLog.logExceptionWith(457, e, 461, fileName);
        return new JSONObject();
      }
    }
    catch (IOException ignored) {
    }
    finally {
      if (stream != null)
        try {
          stream.close();
        }
        catch (IOException ignored) {
        }
    }
    return new JSONObject();
  }

  public JsonPreferencesEditor newEditor ()
  {
    return new JsonPreferencesEditor(this);
  }

  @Override
  public boolean contains (String key)
  {
    return readJsonObject().has(key);
  }

  @Override
  public SharedPreferences.Editor edit ()
  {
    return newEditor();
  }

  @Override
  public Map getAll ()
  {
    // Values come back as stored JSON types, so a string set appears as a JSONArray, not a Set.
    Map all = new HashMap();
    JSONObject jsonObject = readJsonObject();
    Iterator iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String key = (String)iterator.next();
      all.put(key, jsonObject.opt(key));
    }
    return all;
  }

  @Override
  public boolean getBoolean (String key, boolean defValue)
  {
    JSONObject jsonObject = readJsonObject();
    if (!jsonObject.has(key))
      return defValue;
    try {
      return jsonObject.getBoolean(key);
    }
    catch (JSONException e) {
      // A value that cannot be read as the requested type becomes ClassCastException, the error
      // SharedPreferences callers expect for a mismatch; the other typed getters do the same.
      throw new ClassCastException();
    }
  }

  @Override
  public float getFloat (String key, float defValue)
  {
    JSONObject jsonObject = readJsonObject();
    if (!jsonObject.has(key))
      return defValue;
    try {
      // Numbers are read as double and narrowed to float.
      return (float)jsonObject.getDouble(key);
    }
    catch (JSONException e) {
      throw new ClassCastException();
    }
  }

  @Override
  public int getInt (String key, int defValue)
  {
    JSONObject jsonObject = readJsonObject();
    if (!jsonObject.has(key))
      return defValue;
    try {
      return jsonObject.getInt(key);
    }
    catch (JSONException e) {
      throw new ClassCastException();
    }
  }

  @Override
  public long getLong (String key, long defValue)
  {
    JSONObject jsonObject = readJsonObject();
    if (!jsonObject.has(key))
      return defValue;
    try {
      return jsonObject.getLong(key);
    }
    catch (JSONException e) {
      throw new ClassCastException();
    }
  }

  @Override
  public String getString (String key, String defValue)
  {
    JSONObject jsonObject = readJsonObject();
    if (!jsonObject.has(key))
      return defValue;
    try {
      return jsonObject.getString(key);
    }
    catch (JSONException e) {
      throw new ClassCastException();
    }
  }

  @Override
  public Set getStringSet (String key, Set defValues)
  {
    Set result = new HashSet();
    JSONObject jsonObject = readJsonObject();
    if (!jsonObject.has(key))
      return defValues;
    JSONArray array;
    int i;
    try {
      array = jsonObject.getJSONArray(key);
      i = 0;
    }
    catch (JSONException e) {
      throw new ClassCastException();
    }
    // One element that cannot be read as a string discards the whole set: the index and key are
    // logged and defValues returned, never a partial set.
    while (i < array.length()) {
      try {
        result.add(array.getString(i));
      }
      catch (JSONException e) {
        RecordLog.logExceptionWith(457, e, 460, fileName, i, key);
        return defValues;
      }
      i++;
    }
    return result;
  }

  @Override
  public void registerOnSharedPreferenceChangeListener (OnSharedPreferenceChangeListener listener)
  {
    listeners.put(listener, null);
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener (OnSharedPreferenceChangeListener listener)
  {
    listeners.remove(listener);
  }
}
