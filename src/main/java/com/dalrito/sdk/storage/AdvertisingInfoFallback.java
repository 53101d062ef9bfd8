package com.dalrito.sdk.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

/**
 * Reads the advertising id where Google Play services are absent: devices that keep it in the
 * secure settings (as Amazon's devices do) store it under "advertising_id", with the opt-out
 * under "limit_ad_tracking".
 */
public class AdvertisingInfoFallback
{
  public static AdvertisingInfo fetch (Context context)
          throws Exception
  {
    ContentResolver resolver = context.getContentResolver();
    String id = Settings.Secure.getString(resolver, "advertising_id");
    // Throwing lets the caller tell "no id here" apart from an id that was read.
    if (id == null)
      throw new Exception("No advertising id in the secure settings");
    // A missing opt-out value counts as 0, not limited.
    return new AdvertisingInfo(id, Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0);
  }
}
