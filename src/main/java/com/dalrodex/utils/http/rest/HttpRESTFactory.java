/*
 * Creates an HttpRESTManager that posts finished commands through a Handler on the given looper.
 */
package com.dalrodex.utils.http.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dalrodex.utils.http.IResponseHandler;

import org.json.JSONObject;

public class HttpRESTFactory implements IRESTFactory<JSONObject>{

	private Context mContext;
	
	public HttpRESTFactory(Context context) {
		mContext = context;
	}
	
	@Override
	public IRESTManager<JSONObject> createRESTmanager(Looper looper, IResponseHandler responseHandler) {
		// The response handler is the Handler's callback, so its handleMessage runs on this looper
		// for each posted command.
		Handler handler = new Handler(looper, responseHandler);
		return new HttpRESTManager(mContext, handler);
	}

}
