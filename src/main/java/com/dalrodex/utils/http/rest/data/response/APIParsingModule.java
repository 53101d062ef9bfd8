/*
 * Abstract parser contract that turns a request type, a JSON body and an optional RestError into a
 * typed Response subclass.
 */
package com.dalrodex.utils.http.rest.data.response;

import com.dalrodex.utils.http.RequestType;
import com.dalrodex.utils.http.rest.exception.RestError;

import org.json.JSONObject;

public abstract class APIParsingModule<T extends Response> {

	public abstract T parse(final RequestType aRequestType, final JSONObject aJsonResponse, final RestError restError);
}
