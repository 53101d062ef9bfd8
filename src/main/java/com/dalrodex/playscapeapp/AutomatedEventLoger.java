/*
 * Routes each in-app purchase transaction, by its status, to Facebook app events and to native
 * logging methods backed by the dalrodex_pubkit library. A successful purchase is also reported to
 * Dalrito, and a failed send is recorded through the remote logger. The library is loaded when the
 * class initializes, and the Facebook logger is set up in the constructor, so both are ready
 * before any event is handled.
 */
package com.dalrodex.playscapeapp;

import android.content.Context;

import com.dalrodex.dalrito.DalritoWrapper;
import com.dalrodex.facebook.FacebookWrapper;
import com.dalrodex.iap_utils.IPurchaseEventHandler;
import com.dalrodex.iap_utils.Transaction;
import com.dalrodex.utils.L;

import norrolio.common.logger.AndroidRemoteLogger;

/**
 * Forwards purchase lifecycle events to Facebook app events, native logging in dalrodex_pubkit
 * and, on success, Dalrito.
 */
public class AutomatedEventLoger implements IPurchaseEventHandler.IPurchaseEventListener {

	private static final String TAG;
    static {
        // The library must be loaded before any of the native methods below is called. If it
        // cannot be loaded, class initialization fails and no instance can be created.
        System.loadLibrary("dalrodex_pubkit");
        TAG = AutomatedEventLoger.class.getSimpleName();
    }

    public AutomatedEventLoger(Context context) {
    	FacebookWrapper.initAppEventsLogger(context);
	}
    
	// Native methods
	public native void logPurchaseStarted(String productId, boolean isTestPurchase);
	public native void logPurchaseSuccess(String productId, String productTitle, String productPrice, String productCurrencyCode,
				                            long priceAmount, String purchaseData, boolean isTestPurchase);
	public native void logPurchaseFailed(String productId, String reason, boolean isTestPurchase);
	public native void logPurchaseCancelled(String productId, boolean isTestPurchase);

	@Override
	public void onIAPEventHandle(Transaction eventUtil) {
		L.d(TAG + "onIAPEventHandle: " + eventUtil.getStatus());
		switch (eventUtil.getStatus()) {
			case STARTED:
				FacebookWrapper.logEvent("EVENT_NAME_INITIATED_CHECKOUT", eventUtil);
				
				// Every native call passes getFreedomUsed() as its isTestPurchase argument.
				logPurchaseStarted(eventUtil.getProductId(), eventUtil.getFreedomUsed());
				break;
			
			case SUCCESS:
				FacebookWrapper.logEvent("EVENT_NAME_PURCHASED", eventUtil);
				logPurchaseSuccess(eventUtil.getProductId(), eventUtil.getPrice(), eventUtil.getPriceAmount(),
						eventUtil.getCurrency(), eventUtil.getCurrencyTimestamp(), eventUtil.getOrderId(), eventUtil.getFreedomUsed());
				// Dalrito is called only for SUCCESS, after both the Facebook event and the native
				// log.
				sendReportToDalrito(eventUtil);
				break;

			case CANCELLED:
				logPurchaseCancelled(eventUtil.getProductId(), eventUtil.getFreedomUsed());
				break;

			case FAILED:
				logPurchaseFailed(eventUtil.getProductId(), eventUtil.getLogInfo(), eventUtil.getFreedomUsed());
				break;

			// Any other status is ignored and produces only the debug line above.
			default:
		}
		
	}

	/**
	 * A failed Dalrito send is not retried. It is only recorded through the remote logger, keyed
	 * by transaction id.
	 */
	private void sendReportToDalrito(final Transaction eventUtil) {
		  final boolean isSent = DalritoWrapper.sendRevenueEvent(eventUtil);
		  if (!isSent) {
			  AndroidRemoteLogger.getInstance().logAnalytics("Dalrito/RerportFailure/" + "TransactoinID=" + eventUtil.getTransactionId()); 
		  }
	}

	
}
