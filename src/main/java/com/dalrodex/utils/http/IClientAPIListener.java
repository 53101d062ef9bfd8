/*
 * Receives each parsed Response with the tag of the request that produced it; NULL ignores
 * everything.
 */
package com.dalrodex.utils.http;

import com.dalrodex.utils.http.rest.data.response.Response;

public interface IClientAPIListener {
	
	IClientAPIListener NULL = new IClientAPIListener(){

		@Override
		public void onResponse(String tag, Response response) {
			// Do nothing
		}	
	};
	
	void onResponse(String tag, Response response);

}
