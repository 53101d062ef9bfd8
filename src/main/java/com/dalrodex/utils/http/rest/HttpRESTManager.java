/*
 * Sends commands through a Volley request queue and posts each finished command to the handler as
 * a Message. The Message's what is the command's rest id. A pending set stops an equal command,
 * which for JSONRESTCommand means the same URL, from being queued again until the first one
 * finishes or is cancelled. close cancels everything, stops the queue and nulls the fields. After
 * that, performRestComand throws and late completions are dropped.
 */
package com.dalrodex.utils.http.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.util.HashSet;

import org.json.JSONObject;

public class HttpRESTManager implements IRESTManager<JSONObject>, RequestWrapper.RequesManagerDelegate{
	
	private Handler mHandlerTarget;
	private RequestQueue mRequestQueue;
	private HashSet<IRESTCommand<JSONObject>> mPendingCommands;
	
	public HttpRESTManager(Context context, Handler handler){
		if(handler == null)
			throw new NullPointerException("HandlerTarget == NULL!!");
		if(context == null)
			throw new NullPointerException("context == NULL!!");
		mHandlerTarget = handler;
		mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		mPendingCommands = new HashSet<IRESTCommand<JSONObject>>(10);
	}

	/**
	 * close is the only method that nulls these fields, so any null field means the manager is
	 * closed.
	 */
	private final boolean isClosed(){
		return mHandlerTarget == null 
				|| mRequestQueue == null 
				|| mPendingCommands == null;
	}
	
	@Override
	public final void cancelRestComand(IRESTCommand<JSONObject> restCommand){
		// Volley cancels requests tagged with this command; the command is also removed from the
		// pending set.
		mRequestQueue.cancelAll(restCommand);
		mPendingCommands.remove(restCommand);
	}

	@Override
	public final void close(){
		// A filter that accepts every request cancels everything queued before the queue is
		// stopped.
		mRequestQueue.cancelAll(new CancelAllRequest());
		mRequestQueue.stop();
		mRequestQueue = null;
		mHandlerTarget = null;
		mPendingCommands = null;
		
	}
	
	@Override
	public final void onRequestComplete(IRESTCommand<JSONObject> restCommand){
		// A completion that arrives after close is discarded without posting.
		if(!isClosed()){
			Message
			.obtain(mHandlerTarget, restCommand.getRestID(), restCommand)
			.sendToTarget();
			// Removal from the pending set happens after posting, so an equal command sent later
			// is queued again.
			mPendingCommands.remove(restCommand);
		}
	}
	
	@Override
	public final void performRestComand(IRESTCommand<JSONObject> restCommand){
		if(isClosed())
			throw new IllegalStateException("JSONRestManager is closed");
		if(restCommand == null)
			throw new NullPointerException("restCommand == NULL!!");
		// HashSet.add returns false for an equal pending command, so that duplicate is not queued
		// and gets no response of its own.
		if(mPendingCommands.add(restCommand))
			mRequestQueue.add(RequestWrapper.createRequest(restCommand, this));
	}
	
	
	private static final class CancelAllRequest implements RequestQueue.RequestFilter{
		@Override
		public boolean apply(Request<?> request) {
			return true;
		}
	}
}
