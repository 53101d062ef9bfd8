/*
 * Lists the API endpoints. Each one carries an HTTP method code, a path template and the parser
 * for its response. The number of '%' marks in the template decides how many path ids generatePath
 * must receive.
 */
package com.dalrodex.utils.http;

import com.dalrodex.utils.http.rest.data.response.APIParsingModule;
import com.dalrodex.utils.http.rest.data.response.GCMRegister;
import com.dalrodex.utils.http.rest.data.response.Response;
import com.dalrodex.utils.tools.MetadataAdapterTool;

public enum RequestType {
	
	PostGCMRegister(2, "user/%s",
			GCMRegister.PARSER);
	
	public final int methodType;
	public final APIParsingModule<? extends Response> parsingModule;
	
	private final int mCountNeededPathIds;
	private final String resourcePath;
	
	RequestType(	int methodType,
					String resourcePath,
					APIParsingModule<? extends Response> parsingModule){
		this.methodType = methodType;
		this.resourcePath = resourcePath;
		this.parsingModule = parsingModule;
		// The helper's count of '%' characters is the exact number of ids generatePath will
		// accept.
		mCountNeededPathIds = MetadataAdapterTool
				.countOccurrencesOf(resourcePath, '%');
	}

	/**
	 * The index is the ordinal, the value JSONRESTCommand.getRestID returns; an index out of range
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static RequestType valueOf(int restID){
		return values()[restID];
	}
	
	public String generatePath(Object... pathIds) {
		// Example: PostGCMRegister needs one id, so generatePath("7") gives "user/7", while
		// passing no ids or two ids throws.
		int countPathIds = pathIds == null ? 0 : pathIds.length;
		if(countPathIds != mCountNeededPathIds)
			throw new IllegalArgumentException("You should set pathIds");
		return mCountNeededPathIds == 0 
				? resourcePath
				: String.format(resourcePath, pathIds);
	}
	
}
