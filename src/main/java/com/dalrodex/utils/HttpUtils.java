/*
 * Builds a GET, POST or PUT request with an optional body, etag, headers and cookies, runs it, and
 * turns any status of 400 or more into an HttpResponseException. The answer is wrapped with its
 * etag, a not-modified flag and its Last-Modified and Date times. The string variant reads the
 * body as UTF-8, while the entity variant leaves reading to the caller. Failures are logged and
 * returned as null unless the caller asks for them to be thrown. A HEAD freshness check and
 * query-string helpers stand apart from that path.
 */
package com.dalrodex.utils;

import android.net.Uri;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Plain HTTP requests over an {@link IHttpClient}, or over a client of its own when none is given.
 */
public class HttpUtils {

    /**
     * Any type other than POST or PUT is sent as GET.
     */
    public enum HttpRequestType {
        GET, POST, PUT
    }

    /**
     * The answer of one request; its result is null when the server answered 304.
     */
    public static class HttpDownloadResult<T> {
        private final T mResult;
        private final String mEtag;
        private final boolean mModified;
        private final long mTimestamp;
        private final long mServerCurrentTimestamp;

        HttpDownloadResult(T result, String etag, boolean modified, long timestamp, long serverCurrentTimestamp) {
            mResult = result;
            mEtag = etag;
            mModified = modified;
            mTimestamp = timestamp;
            mServerCurrentTimestamp = serverCurrentTimestamp;
        }

        public T getResult() {
            return mResult;
        }

        public String getEtag() {
            return mEtag;
        }

        /**
         * False when the server answered that the copy named by the etag sent is still current.
         */
        public boolean isModified() {
            return mModified;
        }

        /**
         * When the data last changed on the server (its Last-Modified), in ms; 0 when unknown.
         */
        public long getTimestamp() {
            return mTimestamp;
        }

        /**
         * The server's clock at the answer (its Date), in ms; 0 when unknown.
         */
        public long getServerCurrentTimestamp() {
            return mServerCurrentTimestamp;
        }
    }

    /**
     * @return the answer's body, or null when the request failed (logged)
     */
    public static HttpDownloadResult<String> downloadDataAsString(String url, IHttpClient client, HttpRequestType type,
            String etag, Map<String, String> headers, Map<String, String> cookies, String body, int timeout) {
        try {
            return downloadDataAsString(url, client, type, etag, headers, cookies, body, timeout, true);
        } catch (IOException e) {
            return null; // not thrown when errors are returned as null
        }
    }

    /**
     * @param nullOnError true to log a failure and return null, false to throw it (an error status
     *        as {@link HttpResponseException})
     */
    public static HttpDownloadResult<String> downloadDataAsString(String url, IHttpClient client, HttpRequestType type,
            String etag, Map<String, String> headers, Map<String, String> cookies, String body, int timeout,
            boolean nullOnError) throws IOException {
        try {
            // Error statuses arrive as HttpResponseException, an IOException, so they take the
            // same log-or-throw path as network failures.
            HttpResponse response = execute(url, client, type, etag, headers, cookies, body, timeout);
            HttpEntity entity = response.getEntity();
            // An answer with no entity gives a null body; EntityUtils uses UTF-8 only when the
            // entity's content type names no charset.
            String result = entity == null ? null : EntityUtils.toString(entity, "UTF-8");
            return result(response, result);
        } catch (IOException e) {
            if (!nullOnError) {
                throw e;
            }
            if (L.isEnabled()) {
                L.e(e, "Request %s %s failed", type, url);
            }
            return null;
        }
    }

    /**
     * @return the answer, whose entity the caller reads, or null when the request failed (logged)
     */
    public static HttpDownloadResult<HttpEntity> downloadEntity(String url, IHttpClient client, HttpRequestType type,
            String etag, Map<String, String> headers, Map<String, String> cookies, String body, int timeout) {
        try {
            HttpResponse response = execute(url, client, type, etag, headers, cookies, body, timeout);
            // The entity is passed on unread, so the caller must consume it; on a 304 answer
            // result() sets the result to null.
            return result(response, response.getEntity());
        } catch (IOException e) {
            if (L.isEnabled()) {
                L.e(e, "Request %s %s failed", type, url);
            }
            return null;
        }
    }

    /**
     * Asks the server (HEAD) whether the data at the url changed after the given time (ms). True too
     * when the server does not say when it changed or the question fails, so that it is downloaded.
     */
    public static boolean serverHasFreshData(String url, long timestamp, int timeout) {
        // The status is not checked here, so an error answer without Last-Modified also counts as
        // fresh. With timestamp 1000, Last-Modified 2000 gives true, while 500 or exactly 1000
        // gives false.
        try {
            HttpResponse response = clientFor(null, timeout).execute(new HttpHead(url));
            long modified = dateHeader(response, "Last-Modified");
            return modified == 0 || modified > timestamp;
        } catch (IOException e) {
            if (L.isEnabled()) {
                L.e(e, "Request HEAD %s failed", url);
            }
            return true;
        }
    }

    public static String addQueryParam(String url, String key, String value) {
        // Uses '?' when the url has no query yet and '&' otherwise, encoding key and value: "/p"
        // with "a b" and "1" gives "/p?a%20b=1", and a second call appends "&...".
        return url + (url.indexOf('?') < 0 ? '?' : '&') + Uri.encode(key) + '=' + Uri.encode(value);
    }

    /**
     * Appends in the map's iteration order; an empty map returns the url unchanged.
     */
    public static String addQueryParams(String url, Map<String, String> params) {
        String result = url;
        for (Map.Entry<String, String> param : params.entrySet()) {
            result = addQueryParam(result, param.getKey(), param.getValue());
        }
        return result;
    }

    /**
     * The url made unique, so that no cache between here and the server answers it.
     */
    public static String dontCacheUrl(String url) {
        // The current time in ms as a nocache parameter gives calls made in different milliseconds
        // different urls.
        return addQueryParam(url, "nocache", Long.toString(System.currentTimeMillis()));
    }

    /**
     * Returns only answers below 400, so callers see 2xx, 3xx and 304 as answers.
     */
    private static HttpResponse execute(String url, IHttpClient client, HttpRequestType type, String etag,
            Map<String, String> headers, Map<String, String> cookies, String body, int timeout) throws IOException {
        HttpUriRequest request;
        switch (type) {
            case POST:
                request = new HttpPost(url);
                break;
            case PUT:
                request = new HttpPut(url);
                break;
            default:
                request = new HttpGet(url);
                break;
        }
        // A body is attached only to POST and PUT; with GET it is dropped.
        if (body != null && request instanceof HttpEntityEnclosingRequestBase) {
            ((HttpEntityEnclosingRequestBase) request).setEntity(new StringEntity(body, "UTF-8"));
        }
        // Sending the kept etag lets the server answer 304 Not Modified, which result() turns into
        // a null result with modified false.
        if (etag != null) {
            request.addHeader("If-None-Match", etag);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.addHeader(header.getKey(), header.getValue());
            }
        }
        // All cookies go in one Cookie header as name=value pairs joined by "; ": {a=1, b=2} gives
        // "a=1; b=2" in the map's iteration order, with values not encoded.
        if (cookies != null) {
            StringBuilder cookie = new StringBuilder();
            for (Map.Entry<String, String> c : cookies.entrySet()) {
                cookie.append(cookie.length() > 0 ? "; " : "").append(c.getKey()).append('=').append(c.getValue());
            }
            request.addHeader("Cookie", cookie.toString());
        }
        HttpResponse response = clientFor(client, timeout).execute(request);
        int status = response.getStatusLine().getStatusCode();
        // The error body is consumed before throwing so the connection can be released; the
        // exception carries the status and reason phrase.
        if (status >= HttpStatus.SC_BAD_REQUEST) {
            if (response.getEntity() != null) {
                response.getEntity().consumeContent();
            }
            throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
        }
        return response;
    }

    /**
     * A given client is used as it is, so the timeout applies only to the client built here. Each
     * call without a client builds a new DefaultHttpClient, with the same timeout in ms for
     * connecting and for reading.
     */
    private static HttpClient clientFor(IHttpClient client, int timeout) {
        if (client != null) {
            return client;
        }
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, timeout);
        HttpConnectionParams.setSoTimeout(params, timeout);
        return new DefaultHttpClient(params);
    }


    private static <T> HttpDownloadResult<T> result(HttpResponse response, T result) {
        // Only 304 counts as unmodified; then the result is dropped, while the etag and dates are
        // still read from the answer.
        boolean modified = response.getStatusLine().getStatusCode() != HttpStatus.SC_NOT_MODIFIED;
        Header etag = response.getFirstHeader("ETag");
        return new HttpDownloadResult<T>(modified ? result : null, etag == null ? null : etag.getValue(), modified,
                dateHeader(response, "Last-Modified"), dateHeader(response, "Date"));
    }

    /**
     * DateUtils here is Apache's HTTP date parser, not this package's class of that name. A
     * missing or unparsable header gives 0, which callers treat as unknown.
     */
    private static long dateHeader(HttpResponse response, String name) {
        Header header = response.getFirstHeader(name);
        if (header == null) {
            return 0;
        }
        try {
            return DateUtils.parseDate(header.getValue()).getTime();
        } catch (DateParseException e) {
            return 0;
        }
    }
}
