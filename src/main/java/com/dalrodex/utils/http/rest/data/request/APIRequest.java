/*
 * Holds the parts of one REST call: path ids, a metadata Bundle, query parameters and a JSON
 * payload. The nested Builder fills these fields directly and collects validation failures,
 * throwing them together from build. toBundle and fromBundle carry a request through a Bundle. The
 * payload travels as a JSON string under its own key, while MetadataAdapterTool handles the other
 * fields.
 */
package com.dalrodex.utils.http.rest.data.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalrodex.utils.http.rest.exception.ErrorFilling;
import com.dalrodex.utils.http.rest.exception.InvalidData;
import com.dalrodex.utils.tools.MetadataAdapterTool;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class APIRequest {
    /**
     * Shared instance whose isEmpty is true while nothing has been put into its payload.
     */
    public static final APIRequest EMPTY_REQUEST = new APIRequest();

    Object[] mPathIds;

    Bundle mRequstMetadata;

    /**
     * Starts as the shared immutable empty map; setQueryParameter swaps in a HashMap on the first
     * real parameter.
     */
    Map<String, CharSequence> mQueryParameters = Collections.<String, CharSequence>emptyMap();

    JSONObject mPayload;

    public APIRequest() {
        mPayload = new JSONObject();
    }

    public static APIRequest fromBundle(Bundle b) {
        APIRequest req = (APIRequest) MetadataAdapterTool.objectFromBundle(b);
        try {
            // If the stored payload string does not parse, the JSONException is ignored and req
            // keeps the payload objectFromBundle gave it.
            req.mPayload = new JSONObject(b.getString("mPayLoadJSONObject"));
        } catch (JSONException e) {
        }
        return req;
    }

    public Bundle getMetadata() {
        return mRequstMetadata;
    }

    public Object[] getPathIds() {
        return mPathIds;
    }

    public final JSONObject getPayload() {
        return mPayload;
    }

    public Map<String, CharSequence> getQueryParameters() {
        return mQueryParameters;
    }

    protected final <T> T getValue(String mKey) {
        // The cast is unchecked: a missing key gives null, and asking for the wrong type throws
        // ClassCastException at the caller's assignment.
        return (T) mPayload.opt(mKey);
    }

    public boolean isEmpty() {
        return mPayload.length() == 0;
    }

    /**
     * A JSONException from put is swallowed, so a rejected value simply leaves the key absent.
     */
    protected final void setKeyValue(String key, Object value) {
        try {
            mPayload.put(key, value);
        } catch (JSONException e) { /*do nothing*/
        }
    }

    protected final void setKeyValue(String key, Map value) {
        try {
            // The map is stored as a nested JSON object, not as a flat value.
            JSONObject jsonObj = new JSONObject(value);
            mPayload.put(key, jsonObj);
        } catch (JSONException e) {
            /*do nothing*/
        }
    }

    protected final void setKeyValue(String key, JSONArray array) {
        try {
            mPayload.put(key, array);
        } catch (JSONException e) {/*do nothing*/}
    }

    public Bundle toBundle() {
        final JSONObject payLoad = mPayload;
        // The payload is cleared during conversion so MetadataAdapterTool does not handle the
        // JSONObject; it is written separately as text and then put back.
        mPayload = null;
        Bundle b = MetadataAdapterTool.bundleFromObject(this);
        b.putString("mPayLoadJSONObject", payLoad.toString());
        mPayload = payLoad;
        return b;
    }

    @Override
    public String toString() {
        JSONObject payload = getPayload();
        return payload == null ? "null" : payload.toString();
    }

    public static class Builder {
        protected APIRequest mAPIRequest;

        protected ErrorFilling mErrorFilling;

        Builder() {
            mAPIRequest = new APIRequest();
        }

        public final APIRequest build() {
            if (null != mErrorFilling) {
                // Every error recorded by the setters is thrown together, so a builder with any
                // failed setter never returns a request.
                throw mErrorFilling;
            }

            return mAPIRequest;
        }

        /**
         * The first error creates the ErrorFilling, and later ones are appended to it.
         */
        protected final void catchError(InvalidData e) {

            if (null == mErrorFilling) {
                mErrorFilling = new ErrorFilling(e);
            } else {
                mErrorFilling.addError(e);
            }
        }

        public final void setMetadata(Bundle metadata) {
            mAPIRequest.mRequstMetadata = metadata;
        }

        public final void setPathIds(Object... pathIds) {
            mAPIRequest.mPathIds = pathIds;
        }

        public final void setQueryParameter(String key, CharSequence vaule) {
            // TextUtils.isEmpty covers both null and "", so an empty key or value is rejected as
            // well.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(vaule)) {
                throw new NullPointerException("key and value should not be NULL!");
            }

            // The identity check works because Collections.emptyMap always returns the same
            // singleton, which the field starts with.
            if (Collections.<String, CharSequence>emptyMap() == mAPIRequest.mQueryParameters) {
                mAPIRequest.mQueryParameters = new HashMap<String, CharSequence>(3);
            }
            mAPIRequest.mQueryParameters.put(key, vaule);
        }

        protected final void setQueryParameter(String key, String vaule) {
        }
    }
}
