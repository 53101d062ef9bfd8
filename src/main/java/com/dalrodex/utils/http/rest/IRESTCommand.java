/*
 * One REST call. It supplies the URL, method, headers and payload, stores the response or error
 * once the call ends, and carries the tag and rest id used to deliver the result.
 */
package com.dalrodex.utils.http.rest;

import android.os.Bundle;

import com.dalrodex.utils.http.rest.exception.RestError;

import java.util.Map;

public interface IRESTCommand<T> {
	
	RestError getError();
	
	Map<String, String> getHeaders();
	
	int getMethodType();

	T getPayload();
	
	T getResponse();
	
	int getRestID();
	
	String getTag();
	
	String getUrl();

	void onErrorResponse(Exception exception);
	
	void onResponse(T response);
	
	Bundle toBundle();
}
