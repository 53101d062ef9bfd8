/*
 * Payload keys used by request builders; GCMRegisterBuilder writes each into the JSON body, except
 * the advertising id, which setAdvertisingId stores as a path id.
 */
package com.dalrodex.utils.http.rest.data.request;

public interface APIRequestParams {

    String KEY_ADVERTISING_ID = "advertising_id";

    String KEY_IMSI = "IMSI";
    String KEY_ANDROID_ID = "android_id";
    String KEY_APP_ID = "app_id";
    String KEY_CLIENT_ID = "client_id";
    String KEY_GCM_ID = "reg_id";

    String KEY_IS_TEST_DEVICE = "Is-Test-device";
    String KEY_OS = "os";
}
