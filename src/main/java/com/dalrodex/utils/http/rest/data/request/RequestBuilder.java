/*
 * Supplies builders for specific API requests; the GCM registration builder checks most
 * identifiers with Validator.validateId and writes them into the request's payload or path ids. A
 * failed check does not throw right away. catchError records it and the chain continues, so all
 * failures surface together when build is called.
 */
package com.dalrodex.utils.http.rest.data.request;

import com.dalrodex.utils.http.rest.exception.InvalidData;
import com.dalrodex.utils.tools.Validator;

public abstract class RequestBuilder {

    public static GCMRegisterBuilder getGCMRegisterBuilder() {
        return new GCMRegisterBuilder();
    }

    public static class GCMRegisterBuilder extends APIRequest.Builder {
        public final GCMRegisterBuilder setAdvertisingId(CharSequence aDeviceID) {
            try {
                Validator.validateId(aDeviceID);
                // The advertising id becomes the only path id, and each call replaces the previous
                // one.
                setPathIds(aDeviceID.toString());
            } catch (InvalidData e) {
                catchError(e);
            }
            return this;
        }

        public final GCMRegisterBuilder setAndroidId(CharSequence aId) {
            try {
                Validator.validateId(aId);
                // Stored as the CharSequence itself, unlike the other setters, which store its
                // string form.
                mAPIRequest.setKeyValue(APIRequestParams.KEY_ANDROID_ID, aId);
            } catch (InvalidData e) {
                catchError(e);
            }
            return this;
        }

        public final GCMRegisterBuilder setAppId(CharSequence aAppId) {
            try {
                Validator.validateId(aAppId);
                mAPIRequest.setKeyValue(APIRequestParams.KEY_APP_ID, aAppId.toString());
            } catch (InvalidData e) {
                catchError(e);
            }
            return this;
        }

        public final GCMRegisterBuilder setClientId(CharSequence aClientId) {
            try {
                Validator.validateId(aClientId);
                mAPIRequest.setKeyValue(APIRequestParams.KEY_CLIENT_ID, aClientId.toString());
            } catch (InvalidData e) {
                catchError(e);
            }
            return this;
        }

        public final GCMRegisterBuilder setGCMId(CharSequence aGCMId) {
            try {
                Validator.validateId(aGCMId);
                mAPIRequest.setKeyValue(APIRequestParams.KEY_GCM_ID, aGCMId.toString());
            } catch (InvalidData e) {
                catchError(e);
            }
            return this;
        }

        public final GCMRegisterBuilder setIMSI(CharSequence aId) {
            try {
                // No validation here, so any value, including an empty one, is stored.
                mAPIRequest.setKeyValue(APIRequestParams.KEY_IMSI, aId.toString());
            } catch (InvalidData e) {
                catchError(e);
            }
            return this;
        }

        public final GCMRegisterBuilder setIsTestDevice(boolean aTestDevice) {
            // Stored as a JSON boolean in the payload under the key "Is-Test-device", not sent as
            // a header.
            mAPIRequest.setKeyValue(APIRequestParams.KEY_IS_TEST_DEVICE, Boolean.valueOf(aTestDevice));
            return this;
        }

        public final GCMRegisterBuilder setOSValue(CharSequence aId) {
            try {
                Validator.validateId(aId);
                mAPIRequest.setKeyValue(APIRequestParams.KEY_OS, aId.toString());
            } catch (InvalidData e) {
                catchError(e);
            }
            return this;
        }
    }
}
