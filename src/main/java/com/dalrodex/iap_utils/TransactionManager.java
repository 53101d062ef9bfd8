package com.dalrodex.iap_utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalrodex.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Transaction manager.
 */
public class TransactionManager {

    private static final String TAG = TransactionManager.class.getSimpleName();
    private boolean mFreedomUsed;
    private IntentSender mIntentSender;
    private Transaction mActualTransaction;
    /**
     * -999 means no started request. It is set again on every init, success and failure, so a late
     * activity result cannot match.
     */
    private int mStartTransactionRequestCode;

    /*
     * Parse InApp sku details response.
     * @param productId        Product to buy
     * @param response        Response bundle from Google Inapp API
     * @param freedomUsed    FreedomUsed flag for the transaction
     * @return Transaction for the product, or a failed one if it isn't found
     */
    private static Transaction createTransaction(String productId, Bundle response, boolean freedomUsed) {
        // Only an OK response is searched. Any other code, or no entry for productId, gives a
        // FAILED transaction with the description of -1. Entries that fail to parse are logged and
        // skipped.
        if (response.getInt("RESPONSE_CODE") == IPurchaseEventHandler.BILLING_RESPONSE_RESULT_OK) {
            ArrayList<String> detailsList = response.getStringArrayList("DETAILS_LIST");
            for (String details : detailsList) {
                try {
                    JSONObject jsonSkuDetails = new JSONObject(details);
                    String sku = jsonSkuDetails.getString("productId");
                    if (TextUtils.equals(productId, sku)) {
                        String price = jsonSkuDetails.optString("price");
                        String priceAmountMicros = jsonSkuDetails.optString("price_amount_micros");
                        String priceCurrencyCode = jsonSkuDetails.optString("price_currency_code");
                        String title = jsonSkuDetails.optString("title");
                        String description = jsonSkuDetails.optString("description");
                        return new Transaction(sku, title, description, price, priceAmountMicros, priceCurrencyCode, freedomUsed);
                    }
                } catch (JSONException e) {
                    L.e(TAG + " Got JSONException: " + e.toString());
                }
            }
        }

        return new Transaction(productId, Utils.getResponseDesc(-1));
    }

    /**
     * Missing fields fall back to the opt defaults (empty string, 0), so only malformed JSON
     * throws.
     */
    private void updateActualTransaction(String purchaseData) throws JSONException {
        JSONObject jo = new JSONObject(purchaseData);
        String orderId = jo.optString("orderId");
        String productId = jo.optString("productId");
        long purchaseTime = jo.optLong("purchaseTime");
        int purchaseState = jo.optInt("purchaseState");

        mActualTransaction.updateInfo(productId, orderId, purchaseTime, purchaseState);
    }

    /**
     * Updates the transaction to a "Failure" state
     *
     * @param logInfo The response code describing why the transaction didn't work
     */
    public final void failTransaction(int logInfo) {
        // The request code and sender are cleared even when fail() leaves the state alone, so
        // nothing later can match this transaction.
        mStartTransactionRequestCode = -999;
        mIntentSender = null;
        mActualTransaction.fail(Utils.getResponseDesc(logInfo));
    }

    /**
     * Actual transaction.
     */
    public final Transaction getActualTransaction() {
        return mActualTransaction;
    }

    /**
     * Get transaction intent sender
     */
    public final IntentSender getIntentSender() {
        return mIntentSender;
    }

    /**
     * Gets the request code for this transaction
     */
    public final int getRequestCode() {
        return mStartTransactionRequestCode;
    }

    /**
     * True whenever the transaction is not STARTED, which makes handleActivityResult ignore
     * further results.
     */
    public boolean hasTransactionUpdated() {
        return !mActualTransaction.isStarted();
    }

    /**
     * Inits transaction with error.
     *
     * @param productId    Product id
     * @param errorCode Error code
     */
    public final void initTransaction(String productId, int errorCode) {
        mStartTransactionRequestCode = -999;
        mIntentSender = null;
        mActualTransaction = new Transaction(productId, Utils.getResponseDesc(errorCode));
        // The error transaction does not get this flag; it is kept only on the manager.
        mFreedomUsed = FreedomDetector.isFreedomUsed();
    }

    /**
     * Inits transaction
     *
     * @param productId    Product id
     * @param skuDetails Parsed bundle downloaded from Google IAP
     * @param intentSender Intent sender of buy
     */
    public final void initTransaction(String productId, Bundle skuDetails, IntentSender intentSender) {
        mStartTransactionRequestCode = -999;
        mIntentSender = intentSender;
        mFreedomUsed = FreedomDetector.isFreedomUsed();
        mActualTransaction = createTransaction(productId, skuDetails, mFreedomUsed);
    }

    /**
     * Updates transaction
     *
     * @param requestCode Request code for this transaction
     */
    public final void startTransaction(int requestCode) {
        mStartTransactionRequestCode = requestCode;
        mActualTransaction.start();
    }

    /**
     * Updates the tranaction to a "Success" state
     */
    public final void successTransaction() {
        mStartTransactionRequestCode = -999;
        mIntentSender = null;
        mActualTransaction.success();
    }

    /**
     * Updates the transaction from the purchase result
     *
     * @param resultCode  Result code of this user action
     * @param data        Response intent from google
     */
    public final void updateActualTransaction(int resultCode, Intent data) {
        // A null intent fails with IABHELPER_BAD_RESPONSE whatever resultCode says.
        if (data == null) {
            failTransaction(IPurchaseEventHandler.IABHELPER_BAD_RESPONSE);
            return;
        }

        int responseCode = Utils.getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        // Success needs RESULT_OK, a zero billing code, and both purchase data and signature. The
        // signature is only checked for presence here.
        if (resultCode == Activity.RESULT_OK && responseCode == IPurchaseEventHandler.BILLING_RESPONSE_RESULT_OK) {
            // Check that we have the purchase data and signature
            if (purchaseData == null || dataSignature == null) {
                failTransaction(IPurchaseEventHandler.IABHELPER_UNKNOWN_ERROR);
                return;
            }

            // Parse purchase data
            try {
                // Order id and timestamp are copied before the state change. If parsing throws,
                // the transaction goes to FAILED instead.
                updateActualTransaction(purchaseData);
                successTransaction();
            } catch (JSONException e) {
                failTransaction(IPurchaseEventHandler.IABHELPER_BAD_RESPONSE);
            }
        } else if (resultCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            failTransaction(responseCode);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // cancel runs first so a STARTED transaction ends as CANCELLED. failTransaction then
            // finds it no longer STARTED and only clears the request code and sender.
            mActualTransaction.cancel(Utils.getResponseDesc(responseCode));
            failTransaction(responseCode);
        } else {
            failTransaction(IPurchaseEventHandler.IABHELPER_UNKNOWN_PURCHASE_RESPONSE);
        }
    }
}
