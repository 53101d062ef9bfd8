/*
 * Builds a JSONRESTCommand for a request type and tag, using the server URL and API key from the
 * settings, and adds a JSON content-type header and an API-key header.
 */
package com.dalrodex.utils.http.rest;

import com.dalrodex.utils.http.IClient;
import com.dalrodex.utils.http.RequestType;
import com.dalrodex.utils.http.rest.data.request.APIRequest;

import org.json.JSONObject;

public final class CommandsAPIFactory {
	
	public static final String API_REQUEST = "api_request";

	public static final String HEADER_ACCEPT = "Accept";

	public static final String HEADER_API_KEY = "X-API-Key";

	public static final String HEADER_CONTENT_TYPE = "Content-Type";

	public static final String HEADER_VALUE_MEDIA_TYPE_JSON = "application/json";
	private IClient.IClientSetting mAPISetting;

	public CommandsAPIFactory(IClient.IClientSetting apiSetting) {
		if(apiSetting == null)
			throw new NullPointerException("apiSetting == NULL!!!");
		mAPISetting = apiSetting;
	}

	public final IRESTCommand<JSONObject> createCommand(
			String tag,
			RequestType requestType,
			APIRequest request){
			// Settings are read on every call, so changes in the IClientSetting show up in
			// commands created later.
			JSONRESTCommand command = new JSONRESTCommand(
					requestType, tag, mAPISetting.getWebServerUrl());
			command.setRequest(request);
			command = command.appendHeader(
					HEADER_CONTENT_TYPE, 
					HEADER_VALUE_MEDIA_TYPE_JSON);
			// appendHeader returns the same command, so these reassignments keep one object with
			// both headers added.
			command = command.appendHeader(
					HEADER_API_KEY, 
					mAPISetting.getApiKey());
			return command;	
		
	}
}
