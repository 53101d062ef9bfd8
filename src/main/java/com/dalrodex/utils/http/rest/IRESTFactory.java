/*
 * Creates a REST manager whose results reach the given response handler on the given looper.
 */
package com.dalrodex.utils.http.rest;

import android.os.Looper;

import com.dalrodex.utils.http.IResponseHandler;

public interface IRESTFactory<T> {
	
	IRESTManager<T> createRESTmanager(Looper looper, IResponseHandler responseHandler);
	
	
}
