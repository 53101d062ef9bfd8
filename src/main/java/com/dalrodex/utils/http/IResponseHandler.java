/*
 * Handler callback that receives finished REST commands on the client's looper and owns the
 * response listeners; NULL is a do-nothing instance used as a placeholder.
 */
package com.dalrodex.utils.http;

import android.os.Handler;
import android.os.Message;

public interface IResponseHandler extends Handler.Callback {
	
	IResponseHandler NULL = new IResponseHandler(){
		@Override
		public void clear() {
		}

		@Override
		public boolean handleMessage(Message msg) {
			// Returning false lets the Handler fall back to its own handleMessage.
			return false;
		}

		@Override
		public void registerListener(IClientAPIListener clientAPIListener) {
		}

		@Override
		public void unregisterListener(
				IClientAPIListener clientAPIListener) {
		}
	};

	void clear();

	void registerListener(IClientAPIListener clientAPIListener);

	void unregisterListener(IClientAPIListener clientAPIListener);

}
