/*
 * Converts a Volley failure into an IllegalStateException that carries an error code and message,
 * and compares errors by that code alone. fromVolleyError picks the code: ERROR_NO_HOST_CONNECTION
 * when there is no network response, otherwise the HTTP status, with the response body as the
 * message. The constructor passes the cause through ReflectionHelper.tryCleanThrowable before
 * storing it.
 */
package com.dalrodex.utils.http.rest.exception;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dalrodex.utils.tools.ReflectionHelper;

import java.io.UnsupportedEncodingException;

public class RestError extends IllegalStateException implements IRestError {

    private static final long serialVersionUID = -8630185825552063213L;

    public static int ERROR_UNKNOWN = 40;
    public static int ERROR_NO_HOST_CONNECTION = 41;

    private int mHttpErrorCode;

    public RestError(final String aMsg, final Throwable aThrowable) {

        // Walks the cause chain and nulls any cause field that points back at its own throwable.
        super(aMsg, ReflectionHelper.tryCleanThrowable(aThrowable));
    }

    public static final RestError fromVolleyError(final Exception aException) {
        RestError restError = null;
        if (aException instanceof VolleyError) {
            final VolleyError volleyError = (VolleyError) aException;

            // With no network response there was no HTTP reply, so the no-connection code is used
            // instead of a status.
            if (volleyError.networkResponse == null) {
                restError = new RestError(aException.getMessage(), aException);
                restError.mHttpErrorCode = ERROR_NO_HOST_CONNECTION;

            } else {
                String message = null;
                try {
                    // The body bytes are decoded with the charset from the response headers; if
                    // that charset is unsupported, message stays null.
                    message = new String(volleyError.networkResponse.data,
                            HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
                    if (TextUtils.isEmpty(message)) {
                        message = "api errors";
                    }
                } catch (UnsupportedEncodingException e) {
                }

                restError = new RestError(message, volleyError);

                // For example, a 404 reply gives error code 404, which Response.getHttpStatusCode
                // then reports.
                restError.mHttpErrorCode = volleyError.networkResponse.statusCode;
            }
        }

        //fail safe. In any case we will not return null
        if (restError == null) {
            // Non-Volley or null input lands here, and the error code stays at its default of 0.
            restError = new RestError("unknown error", null);
        }
        return restError;
    }

    @Override
    public boolean equals(final Object aObject) {

        boolean isEquals = this == aObject;

        if (!isEquals && aObject != null && aObject instanceof RestError) {

            final RestError other = (RestError) aObject;

            // Only the code is compared, so errors with different messages but the same code are
            // equal, consistent with hashCode.
            isEquals = mHttpErrorCode == other.mHttpErrorCode;

        }

        return isEquals;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalrodex.utils.http.rest.exception.IRestError#getErrorCode()
     */
    @Override
    public final int getErrorCode() {

        return mHttpErrorCode;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dalrodex.utils.http.rest.exception.IRestError#getErrorMsg()
     */
    @Override
    public String getErrorMsg() {

        return getMessage();
    }

    @Override
    public int hashCode() {

        final int prime = 31;

        int result = 0;

        // For example, code 404 gives 31 + 404 = 435.
        result += prime + mHttpErrorCode;

        return result;
    }
}
