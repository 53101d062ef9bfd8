/*
 * Runs as the Handler callback on the client's looper. For each finished JSONRESTCommand carried
 * in a Message, it builds a Response with the parser of the command's request type. It then passes
 * that Response, with the command's tag, to every registered listener. Listeners are kept in a set
 * built over a ConcurrentHashMap.
 */
package com.dalrodex.utils.http;

import android.os.Message;

import com.dalrodex.utils.http.rest.JSONRESTCommand;
import com.dalrodex.utils.http.rest.data.response.Response;
import com.dalrodex.utils.http.rest.exception.RestError;
import com.dalrodex.utils.tools.MetadataAdapterTool;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ResponseHandlerAPI implements IResponseHandler {

	
	private Set<IClientAPIListener> mListeners;
	
	public ResponseHandlerAPI(){
		mListeners = MetadataAdapterTool.newSetFromMap(
				new ConcurrentHashMap<IClientAPIListener, Boolean>(5));
	}
	
	@Override
	public final void clear() {
		mListeners.clear();
	}

	@Override
	public boolean handleMessage(Message msg) {
		// A message whose obj is not a JSONRESTCommand is ignored but still counted as handled.
		Object msgObj = msg.obj;
		if(msgObj instanceof JSONRESTCommand){
			JSONRESTCommand restCommand = (JSONRESTCommand) msgObj;
			JSONObject response = restCommand.getResponse();
			RestError error = restCommand.getError();
			String tag = restCommand.getTag();
			RequestType requestType = restCommand.getRequestType();
			// The parser gets both the raw JSON, which may be null on failure, and the stored
			// error; the result is stamped with its request type before delivery.
			Response result = requestType.parsingModule
					.parse(requestType, response, error);
			result.setRequestType(requestType);
			notifiListeners(tag, result);
			
		}
		// True tells the Handler the message is consumed, so its own handleMessage is not called.
		return true;
	}

	protected final void notifiListeners(String tag,
			Response result) {
		for(IClientAPIListener listener : mListeners){
			listener.onResponse(tag, result);
		}
	}

	@Override
	public final void registerListener(IClientAPIListener clientAPIListener) {
		// Null is rejected. Adding a listener that is already present leaves one entry, because
		// the set holds each listener once.
		if(clientAPIListener == null)
			throw new NullPointerException("listener == null");
		mListeners.add(clientAPIListener);
	}

	@Override
	public final void unregisterListener(IClientAPIListener clientAPIListener) {
		if(clientAPIListener == null)
			throw new NullPointerException("listener == null");
		mListeners.remove(clientAPIListener);
	}

}
