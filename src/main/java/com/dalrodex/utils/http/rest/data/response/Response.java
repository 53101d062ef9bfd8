package com.dalrodex.utils.http.rest.data.response;

import android.os.Bundle;

import com.android.volley.NoConnectionError;
import com.dalrodex.utils.http.RequestType;
import com.dalrodex.utils.http.rest.exception.RestError;
import com.dalrodex.utils.tools.MetadataAdapterTool;

import org.json.JSONObject;

/**
 * Base class for all rest API responses. Must be completed in all inheriting classes
 */
public abstract class Response {

    /**
     * Default parser: always builds an OKResponse, the only concrete subclass here, and attaches
     * the error, which may be null.
     */
    public static final APIParsingModule<Response> PARSER = new APIParsingModule<Response>() {

        @Override
        public final Response parse(final RequestType aRequestType, final JSONObject aJsonResponse, final RestError aRestError) {

            final OKResponse response = new OKResponse();
            response.setRestError(aRestError);
            return response;
        }
    };

    /**
     * The request type
     */
    private RequestType mRequestType;

    /**
     * Error object if something went wrong, null otherwise
     */
    private RestError   mRestError;

    protected Response() {

    }

    @Override
    public boolean equals(final Object aObject) {

        // Two responses are equal when their errors are equal; the request type and any subclass
        // fields are not compared.
        boolean isEquals = this == aObject;

        if (!isEquals && aObject != null && aObject instanceof Response) {

            final Response other = (Response) aObject;

            // Both null errors count as equal; otherwise RestError equality applies, which
            // compares only the HTTP code.
            isEquals = mRestError == null ? other.mRestError == null : mRestError.equals(other.mRestError);

        }

        return isEquals;
    }

    /**
     * Returns the request HTTP status code. 200 if ok
     *
     * @return the status code, 200 if the request is ok or already handled in order to return an API response object
     */
    public final int getHttpStatusCode() {

        // A null error means success and maps to 200, so callers never see 0 for a success that
        // has no error object.
        return mRestError == null ? 200 : mRestError.getErrorCode();
    }

    /**
     * Returns the received message status. {@link RestError#getErrorMsg()} in case of an exception thrown, otherwise will return "OK"
     *
     * @return the status of the message
     */
    public final String getHttpStatusMsg() {

        return mRestError == null ? "OK" : mRestError.getErrorMsg();
    }

    /**
     * The origin request type
     *
     * @return returns the origin request type of the response
     */
    public final RequestType getRequestType() {

        return mRequestType;
    }

    /**
     * Return the {@link RestError} if something went wrong, NULL if everything went fine.
     *
     * @return the RestError object
     */
    public final RestError getRestError() {

        return mRestError;
    }

    /**
     * Returns TRUE if there was no connection to the host, otherwise FALSE
     *
     * @return return TRUE if there was no connection to the host, otherwise FALSE
     */
    public final boolean hasNoConnection() {
        boolean hasNoConnection = false;
        if (mRestError != null) {
            // Only an error whose cause is a Volley NoConnectionError counts; a null error returns
            // false.
            hasNoConnection = mRestError.getCause() instanceof NoConnectionError;
        }
        return hasNoConnection;
    }

    @Override
    public int hashCode() {

        final int prime = 31;

        int result = 0;

        // Matches equals by hashing only the error, so a response with no error hashes to 31.
        result += prime + (mRestError == null ? 0 : mRestError.hashCode());

        return result;
    }

    /**
     * Returns TRUE is the request was handled successfully. FALSE otherwise.
     *
     * @return return TRUE is the request was handled successfully. FALSE otherwise.
     */
    public final boolean isSuccess() {

        // An error whose code is 0 still counts as success, as well as having no error at all.
        return mRestError == null || mRestError.getErrorCode() == 0;
    }

    /**
     * Sets the request type for mapping the right {@link Response} implementation
     *
     * @param aRequestType the original request type
     *
     * @see #getRequestType()
     */
    public final void setRequestType(final RequestType aRequestType) {

        mRequestType = aRequestType;
    }

    /**
     * Sets a {@link RestError} instance to this Response. This method should be called by the {@link #PARSER} implementation only.
     *
     * @param aRestError the error object
     */
    protected final void setRestError(final RestError aRestError) {

        mRestError = aRestError;
    }

    public final Bundle toBundle() {
        // Stores the class name and the Gson JSON so objectFromBundle can rebuild the object.
        return MetadataAdapterTool.bundleFromObject(this);
    }

    public static class OKResponse extends Response {
    }
}
