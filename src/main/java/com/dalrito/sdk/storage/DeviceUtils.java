/*
 * Device helpers for hashing, power state, free storage and advertising identifiers.
 * createMd5Digest supplies the MessageDigest that computeFileDigest takes, and its null result on
 * a missing algorithm passes through computeFileDigest as null. getAdvertisingInfo tries
 * reflection into Google Play services, then AdvertisingInfoFallback, then an empty
 * AdvertisingInfo, turning each caught failure into a log line.
 */
package com.dalrito.sdk.storage;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;

import com.dalrito.http.Hex;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUtils
{
  /**
   * Hashes the first size bytes of the file; size 0 or less reads nothing and returns the digest
   * of empty input.
   */
  public static String computeFileDigest (Context context, MessageDigest digest, File file, int size)
          throws IOException
  {
    if (digest == null)
      return null;

    DigestInputStream stream = null;
    try {
      stream = new DigestInputStream(new BufferedInputStream(new FileInputStream(file)), digest);
      byte[] scratch = new byte[10240];
      int remaining = size;
      // Reads in chunks of up to 10240 bytes, e.g. size 25000 asks for 10240, 10240, then 4520.
      while (remaining > 0) {
        int toRead = Math.min(scratch.length, remaining);
        stream.read(scratch, 0, toRead);
        remaining -= toRead;
      }
      return Hex.encode(digest.digest());
    }
    finally {
      if (stream != null) {
        try {
          stream.close();
        }
        catch (IOException ignored) {
        }
      }
      // Resetting in finally leaves the passed digest empty even after a failure, so it can be
      // reused for the next file.
      digest.reset();
    }
  }

  /**
   * Returns null when SHA-1 is unavailable; otherwise hashes the UTF-8 bytes of data.
   */
  public static String sha1Hex (String data)
  {
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-1");
    }
    catch (NoSuchAlgorithmException e) {
      return null;
    }
    digest.reset();
    byte[] result = null;
    try {
      result = digest.digest(data.getBytes("UTF-8"));
    }
    catch (UnsupportedEncodingException ignored) {
    }
    digest.reset();
    return Hex.encode(result);
  }

  /**
   * Returns null when MD5 is unavailable, recording the warning at most once per 604800 seconds
   * (seven days) through a timestamp kept in private preferences.
   */
  public static MessageDigest createMd5Digest (Context context)
  {
    try {
      return MessageDigest.getInstance("MD5");
    }
    catch (NoSuchAlgorithmException e) {
      SharedPreferences preferences = context.getSharedPreferences("Us", Context.MODE_PRIVATE);
      long lastWarning = preferences.getLong("LEODKN", 0);
      long now = com.dalrito.sdk.DeviceUtils.currentTimeSeconds();
      // With no stored time the default 0 makes the gap large, so the first failure logs; commit()
      // stores the new time before returning.
      if (now - lastWarning > 86400 * 7) {
        RecordLog.log(229, 63);
        preferences.edit().putLong("LEODKN", now).commit();
      }
    }
    return null;
  }

  @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
  public static boolean isScreenInteractive (PowerManager powerManager)
  {
    // isInteractive exists from API 20; older releases only offer isScreenOn.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
      return powerManager.isInteractive();
    else
      return powerManager.isScreenOn();
  }

  /**
   * A failing source is logged only when its exception has a message, then the next source is
   * tried; if both fail the result has a null id and false.
   */
  public static AdvertisingInfo getAdvertisingInfo (Context context)
  {
    try {
      return fetchGoogleAdvertisingInfo(context);
    }
    catch (Exception e) {
      if (e.getMessage() != null)
        Logger.error(229, 0, e.getMessage());
    }
    try {
      return AdvertisingInfoFallback.fetch(context);
    }
    catch (Exception e) {
      if (e.getMessage() != null)
        Logger.error(229, 0, e.getMessage());
    }
    return new AdvertisingInfo(null, false);
  }

  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public static long getFreeSpace (Context context)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
      return context.getFilesDir().getUsableSpace();
    else {
      StatFs fs = new StatFs(context.getFilesDir().getPath());
      // The block size is widened to long before multiplying, so 4096-byte blocks times 1,000,000
      // free blocks gives 4,096,000,000 instead of overflowing int.
      return (long)fs.getBlockSize() * fs.getAvailableBlocks();
    }
  }

  /**
   * Uses reflection only, so this code builds and runs without Play services; a missing class
   * reaches the caller as ClassNotFoundException and triggers the fallback.
   */
  private static AdvertisingInfo fetchGoogleAdvertisingInfo (Context context)
          throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException
  {
    try {
      Class<?> advertisingIdClient = Class.forName(
              "com.google.android.gms.ads.identifier.AdvertisingIdClient");
      // getAdvertisingIdInfo is invoked as a static method, hence the null receiver.
      Object advertisingIdInfo = advertisingIdClient.getMethod(
              "getAdvertisingIdInfo",
              new Class[]{Context.class}).invoke(null, context);
      Class<?> info = Class.forName(
              "com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
      Method getId = info.getMethod("getId");
      Method isLimitAdTrackingEnabled = info.getMethod("isLimitAdTrackingEnabled");
      return new AdvertisingInfo((String)getId.invoke(advertisingIdInfo),
                                 (Boolean)isLimitAdTrackingEnabled.invoke(advertisingIdInfo));
    }
    catch (InvocationTargetException e) {
      // A cause thrown from Play services code is logged and answered with a null id, ending the
      // lookup; any other cause is rethrown so getAdvertisingInfo moves to the fallback.
      Throwable cause = e.getCause();
      if (cause.getClass().getName().startsWith("com.google.android.gms.")) {
        RecordLog.logException(229, cause);
        return new AdvertisingInfo(null, false);
      }
      else
        throw e;
    }
  }
}
