package com.dalrito.sdk.storage;

/**
 * The device's advertising id and whether the user limits ad tracking.
 */
public class AdvertisingInfo
{
  private final String id;
  private final boolean limitTracking;

  /**
   * id may be null. limitTracking is true when the user opted out.
   */
  public AdvertisingInfo (String id, boolean limitTracking)
  {
    this.id = id;
    this.limitTracking = limitTracking;
  }

  /**
   * @return the advertising id, or null if none could be read
   */
  public String getId ()
  {
    return id;
  }
}
