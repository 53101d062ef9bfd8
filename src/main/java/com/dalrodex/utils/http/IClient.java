/*
 * Client contract: send requests by RequestType with an optional tag, manage response listeners
 * and release resources, while IClientSetting supplies the API key and server base URL for each
 * command.
 */
package com.dalrodex.utils.http;

import com.dalrodex.utils.http.rest.data.request.APIRequest;

public interface IClient {
	
	int POST_GCM_REGISTER = 1;
	
	
	public interface IClientSetting {
		String getApiKey();
		String getWebServerUrl();
	}

	void registerListener(IClientAPIListener clientAPIListener);

	void release();

	void request(RequestType type, APIRequest APIRequest);

	void request(RequestType type, APIRequest APIRequest, String registerListener);

	void unregisterListener(IClientAPIListener clientAPIListener);
	
}
