/*
 * Declares the contract for handling in-app purchase events, together with the billing response
 * codes the handler compares against. PurchaseEventHandler expects the calls in a fixed order:
 * handleBuyIntent creates the transaction, handleStartIntentSender starts it, and
 * handleActivityResult completes it. After each step it pushes the current transaction to the
 * single listener registered through setIAPEventListener.
 */
package com.dalrodex.iap_utils;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Handle Purchase Events communication.<br>
 * new event has been handle - {@see #setIAPEventListener(IPurchaseEventListener)}
 */
public interface IPurchaseEventHandler {

    /**
     * Derived from IABHELPER_ERROR_BASE: -1000 - 6 = -1006. The qualified name is used because the
     * base is declared further down.
     */
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = IPurchaseEventHandler.IABHELPER_ERROR_BASE - 6;

    static final int IABHELPER_UNKNOWN_ERROR = IPurchaseEventHandler.IABHELPER_ERROR_BASE - 8;

    static final int IABHELPER_BAD_RESPONSE = IPurchaseEventHandler.IABHELPER_ERROR_BASE - 2;

    static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Helper codes count down from here (-1001, -1002, -1004, -1006, -1008), so they never collide
     * with the billing codes 0 to 8.
     */
    static final int IABHELPER_ERROR_BASE = -1000;

    static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The only value that PurchaseEventHandler and TransactionManager treat as success.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;

    static final int IABHELPER_REMOTE_EXCEPTION = IABHELPER_ERROR_BASE - 1;

    static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    static final int IABHELPER_SEND_INTENT_FAILED = IABHELPER_ERROR_BASE - 4;

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    @SuppressWarnings("unused")
	void handleBuyIntent(Bundle buyIntentBundle, Bundle skuDetails, String productId);

    /**
     * A negative requestCode fails the transaction instead of starting it.
     */
    void handleStartIntentSender(IntentSender intentSender, int requestCode);

    /**
     * Holds a single listener, replaced on each call.
     */
    void setIAPEventListener(IPurchaseEventListener listener);

    public interface IPurchaseEventListener {
        /**
         * Called when a new event has been handled
         * @param transaction - an updated transaction information
         */
        void onIAPEventHandle(Transaction transaction);
    }
}
