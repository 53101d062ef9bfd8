/*
 * Adapts an IRESTCommand into a Volley JsonRequest and routes the outcome back to the command and
 * a delegate. createRequest builds a wrapper that reads method, URL, payload and headers from the
 * command and creates a CustomJsonObjectRequest with the wrapper as both success and error
 * listener. Only the request is returned. When Volley delivers a result, the wrapper hands the
 * response or error to the command, logs the request and the command's stored result, then
 * notifies the delegate. The delegate is reached through a weak reference and is skipped if it has
 * already been collected. CustomJsonObjectRequest adds optional gzip decoding, a user agent,
 * parameter maps and a loggable toString.
 */
package com.dalrodex.utils.http.rest;

import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dalrodex.utils.L;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one request and stays reachable through that request, which holds it as its
 * listener.
 */
public class RequestWrapper implements Response.ErrorListener, Response.Listener<JSONObject> {
    public static final String KEY_WRAP_ARRAY = "wrap_array";

    public static final boolean SHOW_FULL_LOG = true;
    private IRESTCommand<JSONObject> mRestCommand;
    /**
     * Weak, so a pending request does not keep its delegate from being garbage-collected; if it is
     * gone when the result arrives, no callback happens.
     */
    private WeakReference<RequesManagerDelegate> mListenerReference;

    private JsonRequest<JSONObject> mJsonRequest;

    private RequestWrapper(IRESTCommand<JSONObject> apiRequest, RequesManagerDelegate l) {
        mRestCommand = apiRequest;
        mListenerReference = new WeakReference<RequesManagerDelegate>(l);
        // Must run after the fields are set, because createJsonObjectRequest reads mRestCommand
        // from this instance.
        mJsonRequest = createJsonObjectRequest(this);
    }

    private final static JsonRequest<JSONObject> createJsonObjectRequest(RequestWrapper wrapper) {
        CustomJsonObjectRequest request = new CustomJsonObjectRequest(wrapper.mRestCommand.getMethodType(), wrapper.mRestCommand.getUrl(), wrapper.mRestCommand.getPayload(),
                wrapper, wrapper);
        request.setHeaders(wrapper.mRestCommand.getHeaders());
        // Tagging with the command lets Volley's tag-based cancelAll target the request by its
        // command.
        request.setTag(wrapper.mRestCommand);
        // A fresh policy for every request, as a policy counts its retries and grows its timeout:
        // 10000 ms timeout, 3 retries, backoff multiplier 1.0, which doubles the timeout each retry.
        request.setRetryPolicy(new DefaultRetryPolicy(10 * 1000, 3, 1.0f));// 10s, 3 retries
        return request;
    }

    static JsonRequest<JSONObject> createRequest(IRESTCommand<JSONObject> apiRequest, RequesManagerDelegate l) {
        // The wrapper itself is not handed out; it is kept alive only as the request's listener.
        return new RequestWrapper(apiRequest, l).mJsonRequest;
    }

    private final void sendResultToHandlerTarget() {
        RequesManagerDelegate target = mListenerReference.get();
        if (target == null) {
            return;
        }

        target.onRequestComplete(mRestCommand);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The command stores the error first, so the getError call below and the delegate both see
        // it; getError must be non-null here or the log line throws before the delegate is
        // notified.
        mRestCommand.onErrorResponse(error);
        L.w(mJsonRequest.toString());
        L.w(mRestCommand.getError().getErrorMsg());
        sendResultToHandlerTarget();
    }

    @Override
    public void onResponse(JSONObject response) {
        // Same order as the error path: the command stores the response before it is logged and
        // before the delegate is told.
        mRestCommand.onResponse(response);
        L.d(mJsonRequest.toString());
        L.d(mRestCommand.getResponse().toString());
        sendResultToHandlerTarget();
    }

    /**
     * JsonRequest that may ask for and decode gzip, carries custom headers and a user agent, and
     * remembers the response headers so toString can print them.
     */
    public static class CustomJsonObjectRequest extends JsonRequest<JSONObject> {

        private static final String HEADER_ENCODING = "Content-Encoding";
        private static final String ENCODING_GZIP = "gzip";

        private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";

        private static final String HEADER_USER_AGENT = "User-Agent";

        /**
         * False until enableGzip is called; it controls both the Accept-Encoding header and
         * whether parseNetworkResponse tries to decompress.
         */
        private boolean mGzipEnabled;
        private String mUserAgent;

        /**
         * Kept as a string so toString can print the body that was sent.
         */
        private String mRequestBody;
        protected Map<String, String> mParams;
        protected Map<String, String> mHeaders;

        /**
         * Null until parseNetworkResponse runs, so toString shows response headers only after a
         * response has been parsed.
         */
        protected Map<String, String> mHeadersResponse;

        public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                       Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            // A null payload means no body; otherwise Volley sends the JSON text, and the same
            // text is kept in mRequestBody.
            super(method, url, (null == jsonRequest ? null : jsonRequest.toString()), listener, errorListener);
            mRequestBody = jsonRequest != null ? jsonRequest.toString() : null;
            mHeaders = new HashMap<String, String>(4);
        }

        private static void appendMap(StringBuilder sb, Map<String, String> data) {
            Map.Entry<String, String> e;
            for (Iterator<Map.Entry<String, String>> i = data.entrySet().iterator(); i.hasNext(); ) {
                e = i.next();
                sb.append('\n').append(e.getKey()).append(':').append(" ").append(e.getValue());
            }
        }

        /**
         * Reads the whole gzip stream into memory in 8 KB chunks; data that is not valid gzip
         * makes GZIPInputStream throw IOException, which the caller treats as not compressed.
         */
        private final static byte[] decompressResponse(byte[] data) throws IOException {

            GZIPInputStream zis = null;
            ByteArrayOutputStream outputStream = null;
            byte[] ret;

            try {
                zis = new GZIPInputStream(new ByteArrayInputStream(data));

                byte[] buffer = new byte[8192];

                outputStream = new ByteArrayOutputStream();
                int len;

                while (-1 != (len = zis.read(buffer, 0, buffer.length))) {
                    outputStream.write(buffer, 0, len);
                }

                ret = outputStream.toByteArray();

            } finally {
                if (null != outputStream) {
                    outputStream.close();
                }
            }
            return ret;
        }

        private final boolean isGzipped(Map<String, String> headers) {
            // True only when the map has a Content-Encoding entry whose value equals "gzip"
            // ignoring case, so "GZIP" matches; a null or empty map gives false.
            return !(headers == null || headers.isEmpty() || !headers.containsKey(HEADER_ENCODING) || !headers.get(HEADER_ENCODING).equalsIgnoreCase(ENCODING_GZIP));
        }

        /**
         * The map is created on first use; String.valueOf turns the value into text, so
         * addParam("page", 2) stores "2" and a null value stores "null".
         */
        public final void addParam(String key, Object value) {
            if (null == mParams) {
                mParams = new HashMap<String, String>();
            }

            mParams.put(key, String.valueOf(value));
        }

        public final void enableGzip() {
            mGzipEnabled = true;
        }

        @Override
        public final Map<String, String> getHeaders() throws AuthFailureError {

            // Written into mHeaders on every call, so a User-Agent passed earlier through
            // setHeaders is overwritten when a user agent is set.
            if (!TextUtils.isEmpty(mUserAgent)) {
                mHeaders.put(HEADER_USER_AGENT, mUserAgent);
            }

            if (mGzipEnabled) {
                mHeaders.put(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
            }

            // Returns the internal map itself, so entries added here persist on the instance
            // across calls.
            return mHeaders;
        }

        @Override
        protected final Map<String, String> getParams() throws AuthFailureError {
            // Null when neither addParam nor setParams has been called.
            return mParams;
        }

        @Override
        protected final Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            String parsed = null;

            mHeadersResponse = response.headers;

            // Decompression is tried only when gzip was requested and the server reports it; if it
            // fails, parsed stays null and the raw bytes are decoded below.
            if (mGzipEnabled && isGzipped(mHeadersResponse)) {
                try {
                    parsed = new String(decompressResponse(response.data), "UTF-8");
                } catch (IOException e) {
                    /*ignore, normal response parsing will do*/
                }
            }

            if (null == parsed) {
                try {
                    // The body is always read as UTF-8, whatever charset the response headers
                    // name.
                    parsed = new String(response.data, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }
            }

            try {

                // An empty body becomes an empty object instead of a parse error, so a response
                // with no content still succeeds with {}.
                JSONObject jsonObject = TextUtils.isEmpty(parsed) ? new JSONObject() : new JSONObject(parsed);

                // The cache entry is derived from the response headers, so Volley caching follows
                // the server's cache directives.
                return Response.success(jsonObject, HttpHeaderParser.parseCacheHeaders(response));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        public final void setHeaders(Map<String, String> headers) {
            // A null or empty map leaves the headers unchanged; otherwise entries are merged in,
            // and a key already present takes the new value.
            if (headers != null && headers.size() > 0) {
                mHeaders.putAll(headers);
            }
        }

        public final void setParams(Map<String, String> params) {
            // Replaces the whole map, dropping anything added through addParam; later addParam
            // calls then write into the map passed here.
            mParams = params;
        }

        public final void setUserAgent(String userAgent) {
            mUserAgent = userAgent;
        }

        @Override
        public String toString() {

            String method;

            // Any code not listed falls to the default and is labelled GET, including Volley's
            // deprecated get-or-post code.
            switch (getMethod()) {
                case Method.PATCH:
                    method = "PATCH ";
                    break;

                case Method.POST:
                    method = "POST ";
                    break;

                case Method.PUT:
                    method = "PUT ";
                    break;

                case Method.DELETE:
                    method = "DELETE ";
                    break;

                case Method.HEAD:
                    method = "HEAD ";
                    break;

                case Method.OPTIONS:
                    method = "OPTIONS ";
                    break;

                case Method.TRACE:
                    method = "TRACE ";
                    break;

                default:
                    method = "GET ";
                    break;
            }

            StringBuilder url = new StringBuilder(method);
            url.append(getUrl());

            // The body and headers are added only when logging is enabled; a missing, empty or
            // "{}" body is left out.
            if (L.isEnabled()) {
                if (mRequestBody != null && mRequestBody.length() > 0 && !"{}".equals(mRequestBody)) {
                    url.append('\n').append(mRequestBody);
                }

                if (mHeaders != null && mHeaders.size() > 0) {
                    url.append('\n').append("===+ header custom +====");
                    appendMap(url, mHeaders);
                }

                if (mHeadersResponse != null && mHeadersResponse.size() > 0) {
                    url.append('\n').append("===+ header response +====");
                    appendMap(url, mHeadersResponse);
                }
            }
            return url.toString();
        }
    }

    /**
     * Receives the finished command, which by then holds either the response or the error.
     */
    public static interface RequesManagerDelegate {
        void onRequestComplete(IRESTCommand<JSONObject> response);
    }
}
