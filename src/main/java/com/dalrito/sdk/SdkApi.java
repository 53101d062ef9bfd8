/*
 * Contract for the SDK core. It exposes identifiers and environment details (app, device, region,
 * version, carrier, user agent), the configuration, the event store and tracker, and an enabled
 * flag. It also covers start and stop, event recording and a JSON payload.
 */
package com.dalrito.sdk;

import org.json.JSONObject;

import com.dalrito.sdk.cache.CacheManager;
import com.dalrito.sdk.events.BaseEventComponent;

public interface SdkApi {
    BaseEventComponent resolve(ErrorCode errorCode);

    String getAppId();

    SdkConfig getConfig();

    CacheManager getTracker();

    EventStore getStore();

    String getSessionKey();

    boolean isEnabled();

    String getUserAgent();

    String getDeviceId();

    String getRegion();

    String getVersion();

    String getPackageName();

    ServiceState getCarrier();

    void start() throws SchedulingException;

    void stop() throws SchedulingException;

    void recordEvent(int i, long j) throws SchedulingException;

    JSONObject getPayload();
}
