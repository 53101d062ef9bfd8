/*
 * Holds one JSON REST call: a RequestType, a tag, a base server URL, headers, and an APIRequest
 * that supplies path ids, query parameters and payload. The response or error is stored here once
 * the call ends. getUrl rebuilds the URL from these parts on every call. equals and hashCode both
 * use that URL, so two commands for the same URL are equal whatever their tag or headers.
 */
package com.dalrodex.utils.http.rest;

import android.net.Uri;
import android.os.Bundle;

import com.dalrodex.utils.http.RequestType;
import com.dalrodex.utils.http.rest.data.request.APIRequest;
import com.dalrodex.utils.http.rest.exception.RestError;
import com.dalrodex.utils.tools.MetadataAdapterTool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JSONRESTCommand implements IRESTCommand<JSONObject>{
	
	public static int ERROR_NO_HOST_CONNECTION = 1;
	public String mServer;
	public final String mTag;
	
	public final RequestType mRequestType;
	private Map<String, String> mHeaders;
	
	private JSONObject mResponse;
	private APIRequest mRequest;
	private RestError mRestError;
	
	public JSONRESTCommand(
			RequestType requestType,
			String tag,
			String server){
		mTag = tag;
		mServer = server;
		mRequestType = requestType;
		mHeaders = new HashMap<String, String>(3);
		// setRequest swaps null for EMPTY_REQUEST, so mRequest is never null and getUrl and
		// getPayload use it directly.
		setRequest(null);
	}
	
	public static JSONRESTCommand fromBundle(Bundle bundle) {
		return (JSONRESTCommand) MetadataAdapterTool.objectFromBundle(bundle);
	}
	
	public final JSONRESTCommand appendHeader(String name, String value){
		mHeaders.put(name, value);
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		if(o == null || !(o instanceof JSONRESTCommand))
            return false;
        
		JSONRESTCommand that = (JSONRESTCommand) o;
		String url = this.getUrl();
		String thatUrl = that.getUrl();
		// Only the URL is compared. Change the request or base URL only before the command goes
		// into a hash set such as the manager's pending set.
		return url == null ? thatUrl == null : url.equals(thatUrl);
	}
	
	@Override
	public final RestError getError() {
		return mRestError;
	}
	
	@Override
	public Map<String, String> getHeaders() {
		return mHeaders;
	}

	@Override
	public int getMethodType() {
		return mRequestType.methodType;
	}
	
	@Override
	public JSONObject getPayload() {
		return mRequest.getPayload();
	}

	public final RequestType getRequestType(){
		return mRequestType;
	}
	
	@Override
	public JSONObject getResponse() {
		return mResponse;
	}

	@Override
	public int getRestID() {
		// The ordinal, which RequestType.valueOf(int) maps back to the request type.
		return mRequestType.ordinal();
	}

	@Override
	public String getTag() {
		return mTag;
	}

	@Override
	public final String getUrl() {
		Uri.Builder builder =
				Uri.parse(mServer).buildUpon();
		// The generated path is appended as already encoded, e.g. "user/7" for template "user/%s"
		// and id 7. appendQueryParameter then encodes each query name and value.
		builder.appendEncodedPath(mRequestType.generatePath(mRequest.getPathIds()));
		Map<String, CharSequence> queryParameters =
				mRequest.getQueryParameters();
		if(queryParameters.size() > 0){
			for (Map.Entry<String, CharSequence>
			parameter : queryParameters.entrySet()){
				builder.appendQueryParameter(
						parameter.getKey(), parameter.getValue().toString());
			}
		}
		return builder.build().toString();
	}

	@Override
	public int hashCode() {
		String url = getUrl();
		int result = url == null ? 0 : url.hashCode();
		// Depends only on the URL, matching equals, so equal commands share a hash.
		result += 31;
		return result;
	}
	
	@Override
	public void onErrorResponse(Exception e) {
		// The converted error is kept for the response handler's parser, which reads it through
		// getError.
		mRestError = RestError.fromVolleyError(e);
	}

	@Override
	public final void onResponse(JSONObject response) {
		mResponse = response;
	}
	
	public final JSONRESTCommand removeHeader(String name){
		mHeaders.remove(name);
		return this;
	}
	
	
	public void setBaseUrl(String server) {
		mServer = server;
	}
	
	public void setRequest(APIRequest request) {
		if(request == null)
			mRequest = APIRequest.EMPTY_REQUEST;
		else mRequest = request;
		
	}
	
	@Override
	public Bundle toBundle() {
		return MetadataAdapterTool.bundleFromObject(this);
	}

	
}
