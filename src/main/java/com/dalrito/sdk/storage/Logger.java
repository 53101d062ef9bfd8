/*
 * Writes SDK messages to logcat under one tag at debug, info or error level; each method checks
 * that the tag is loggable at its level before formatting, so a filtered message builds no string.
 */
package com.dalrito.sdk.storage;

import android.util.Log;

/**
 * Logcat output of the SDK: a message is its category and code followed by its values, e.g.
 * "[25:26] CODE_10001|3600".
 */
public class Logger
{
  private static final String TAG = "Dalrito";

  public static void debug (int category, int code, Object... values)
  {
    if (Log.isLoggable(TAG, Log.DEBUG))
      Log.d(TAG, format(category, code, values));
  }

  public static void info (int category, int code, Object... values)
  {
    if (Log.isLoggable(TAG, Log.INFO))
      Log.i(TAG, format(category, code, values));
  }

  public static void error (int category, int code, Object... values)
  {
    if (Log.isLoggable(TAG, Log.ERROR))
      Log.e(TAG, format(category, code, values));
  }

  private static String format (int category, int code, Object[] values)
  {
    StringBuilder builder = new StringBuilder();
    builder.append('[').append(category).append(':').append(code).append(']');
    for (int i = 0; i < values.length; i++) {
      // A space precedes the first value and a bar each later one: values 3600 and 5 give "[25:26]
      // 3600|5".
      builder.append(i == 0 ? ' ' : '|');
      builder.append(values[i]);
    }
    return builder.toString();
  }
}
