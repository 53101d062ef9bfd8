/*
 * Gives callers one entry point for sending REST requests and receiving parsed responses. The
 * Builder puts the client together. setAPISetting wraps the settings in a CommandsAPIFactory.
 * setRESTSettings stores the response handler and asks the REST factory for a manager bound to the
 * looper held at that moment. Each request call turns a RequestType and APIRequest into a command
 * through the factory and hands it to the manager, while listener calls go straight to the
 * response handler. Call setHandleLoop before setRESTSettings, because the manager keeps the
 * looper it was created with.
 */
package com.dalrodex.utils.http;

import android.content.Context;
import android.os.Looper;

import com.dalrodex.utils.http.rest.CommandsAPIFactory;
import com.dalrodex.utils.http.rest.IRESTCommand;
import com.dalrodex.utils.http.rest.IRESTFactory;
import com.dalrodex.utils.http.rest.IRESTManager;
import com.dalrodex.utils.http.rest.data.request.APIRequest;

import org.json.JSONObject;

public class APIClient implements IClient {
	
	private CommandsAPIFactory mCommandsAPIFactory;
	private IResponseHandler mResponseHandlerAPI;
	private IRESTManager<JSONObject> mRestManager;
	
	
	/**
	 * Starts with the do-nothing handler, so listener calls made before setRESTSettings have no
	 * effect instead of failing on null.
	 */
	private APIClient(){
		mResponseHandlerAPI = IResponseHandler.NULL;
	}
	
	private final void sendRestCommand(IRESTCommand<JSONObject> restCommand){
		mRestManager.performRestComand(restCommand);
	}

	@Override
	public void registerListener(IClientAPIListener clientAPIListener) {
		mResponseHandlerAPI.registerListener(clientAPIListener);
	}

	@Override
	public final void release() {
		// Listeners are cleared before the manager is closed and dropped; after this the client
		// cannot send requests again.
		mResponseHandlerAPI.clear();
		mRestManager.close();
		mRestManager = null;
	}

	@Override
	public void request(RequestType type, APIRequest APIRequest) {
		// Uses the fixed tag "IClient", so tag-filtering listeners must subscribe to that name to
		// see these responses.
		sendRestCommand(mCommandsAPIFactory.createCommand("IClient", type, APIRequest));
	}

	@Override
	public void request(RequestType type, APIRequest APIRequest, String registerListener) {
		// The third argument becomes the command's tag, which is handed back to listeners with the
		// parsed response.
		sendRestCommand(mCommandsAPIFactory.createCommand(registerListener, type, APIRequest));
	}

	@Override
	public void unregisterListener(IClientAPIListener clientAPIListener) {
		mResponseHandlerAPI.unregisterListener(clientAPIListener);
	}
	
	public static final class Builder{

		private APIClient mClient;
		private Looper mLooper;
		
		public Builder(Context context) {
			mClient = new APIClient();
			// Defaults to the calling thread's looper, which is null on a thread without one;
			// setHandleLoop replaces it.
			mLooper = Looper.myLooper();
		} 
		
		public final APIClient build(){
			if(mClient.mCommandsAPIFactory == null)
				throw new NullPointerException("You should set APISetting!");
			return mClient;
		}
				
		public Builder setAPISetting(IClientSetting apiSetting){
			mClient.mCommandsAPIFactory = new CommandsAPIFactory(apiSetting);
			return this;
		}
		
		public Builder setHandleLoop(Looper looper){
			if(looper == null)
				throw new  NullPointerException("looper == null");
			mLooper = looper;
			return this;
		} 
		
		public Builder setRESTSettings(
				IRESTFactory<JSONObject> restFactory,
				IResponseHandler responseHandlerAPI){
			if(restFactory == null)
				throw new  NullPointerException("restFactory == null");
			if(responseHandlerAPI == null)
				throw new  NullPointerException("responseHandlerAPI == null");
			mClient.mResponseHandlerAPI = responseHandlerAPI;
			// The manager is built with the looper held now, so a later setHandleLoop call does
			// not reach it.
			mClient.mRestManager = restFactory.createRESTmanager(mLooper,
					responseHandlerAPI);
			return this;
		}
	}
}
