/*
 * Base listener that passes a response on to onAPIResult only when its tag was subscribed, or for
 * every tag once setListenAllAPIResult(true) is set.
 */
package com.dalrodex.utils.http;

import com.dalrodex.utils.http.rest.data.response.Response;

import java.util.HashSet;
import java.util.Set;

public abstract class SimpleClientAPIListaner implements IClientAPIListener {

	private final Set<String> mSubscription;
	private boolean mIsListenAllAPIResult;
	
	protected SimpleClientAPIListaner(){
		mSubscription = new HashSet<String>(5);
		// init runs inside this constructor, before subclass field initializers, so an override
		// sees subclass fields at their default values.
		init();
	}
	
	public void addSubscription(String tag){
		mSubscription.add(tag);
	}
	
	protected void init(){
		
	}
	
	protected abstract void onAPIResult(String tag, Response response);

	@Override
	public void onResponse(String tag, Response response) {
		// Example: after addSubscription("IClient"), responses tagged "IClient" reach onAPIResult
		// and others are dropped, unless listen-all is on.
		if(mIsListenAllAPIResult || mSubscription.contains(tag))
			onAPIResult(tag, response);
	}

	public void removeSubscription(String tag){
		mSubscription.remove(tag);
	}
	
	public final void setListenAllAPIResult(boolean isListenAllAPIResult) {
		mIsListenAllAPIResult = isListenAllAPIResult;
	}
	
}
