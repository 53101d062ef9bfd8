/*
 * Response subtype for a registration call; its parser ignores the request type and JSON body and
 * only records the given error.
 */
package com.dalrodex.utils.http.rest.data.response;

import com.dalrodex.utils.http.RequestType;
import com.dalrodex.utils.http.rest.exception.RestError;

import org.json.JSONObject;

public class GCMRegister extends Response {

    public static final APIParsingModule<GCMRegister> PARSER = new APIParsingModule<GCMRegister>() {

        @Override
        public final GCMRegister parse(final RequestType aRequestType, final JSONObject aJsonResponse, final RestError aRestError) {
            final GCMRegister response = new GCMRegister();
            // A null aRestError gives a response whose isSuccess is true and whose status code is
            // 200.
            response.setRestError(aRestError);
            return response;
        }
    };
}
