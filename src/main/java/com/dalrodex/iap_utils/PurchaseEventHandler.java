/*
 * Turns the three billing steps into state changes of one transaction held by TransactionManager,
 * and reports each accepted change to a single listener. handleBuyIntent always creates a fresh
 * transaction. handleStartIntentSender acts only when the sender matches the one stored from the
 * buy intent. handleActivityResult acts only when the request code matches and the transaction is
 * still STARTED.
 */
package com.dalrodex.iap_utils;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.dalrodex.utils.AndroidUtils;

public class PurchaseEventHandler implements IPurchaseEventHandler {
    private static final String TAG = PurchaseEventHandler.class.getSimpleName();

    private IPurchaseEventListener mListener;
    private TransactionManager mTransactionManager;

    public PurchaseEventHandler() {
        mTransactionManager = new TransactionManager();
    }

    /**
     * Notify listener - one of the steps of this transaction has been updated (to {@see mTransactionManager} state)
     */
    private void notifyListener() {
        if (mListener != null) {
            mListener.onIAPEventHandle(mTransactionManager.getActualTransaction());
        }
    }

    @Override
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // After initTransaction or failTransaction the stored code is -999, so results for other
        // request codes are ignored. hasTransactionUpdated turns true once the transaction leaves
        // STARTED, so a duplicate result is dropped.
        if (mTransactionManager.getRequestCode() == requestCode && !mTransactionManager.hasTransactionUpdated()) {
            mTransactionManager.updateActualTransaction(resultCode, data);
            notifyListener();
        }
    }

    @Override
    public final void handleBuyIntent(Bundle buyIntentBundle, Bundle skuDetails, String productId) {
        if (buyIntentBundle == null || skuDetails == null) {
            // Missing bundles produce a FAILED transaction described by error code -1 and no
            // intent sender, so a later start cannot match.
            mTransactionManager.initTransaction(productId, -1);
        } else {
            int responseCode = Utils.getResponseCodeFromBundle(buyIntentBundle);
            if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent info = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                // The sender is kept so handleStartIntentSender can check that it starts this same
                // purchase.
                mTransactionManager.initTransaction(productId, skuDetails, info.getIntentSender());
            } else {
                mTransactionManager.initTransaction(productId, responseCode);
            }
        }

        notifyListener();
    }

    @Override
    public final void handleStartIntentSender(IntentSender intentSender, int requestCode) {
        String tmpSender1;
        String tmpSender2;
        boolean hasSameCreatorUid;

        // If either sender is null, both strings become empty but hasSameCreatorUid stays false,
        // so the check below rejects the call.
        if (mTransactionManager.getIntentSender() != null && intentSender != null) {
            // Creator package and uid are compared from Jelly Bean MR1 on. Older versions compare
            // the target package and accept any uid.
            if (AndroidUtils.hasJELLY_BEAN_MR1()) {
                tmpSender1 = intentSender.getCreatorPackage();
                tmpSender2 = mTransactionManager.getIntentSender().getCreatorPackage();
                hasSameCreatorUid = mTransactionManager.getIntentSender().getCreatorUid() == intentSender.getCreatorUid();
            } else {
                tmpSender1 = intentSender.getTargetPackage();
                tmpSender2 = mTransactionManager.getIntentSender().getTargetPackage();
                hasSameCreatorUid = true;
            }
        } else {
            tmpSender1 = tmpSender2 = "";
            hasSameCreatorUid = false;
        }
        if (tmpSender2.equals(tmpSender1) && hasSameCreatorUid) {
            // A negative code becomes the failure description, for example -1004 gives the
            // description for IABHELPER_SEND_INTENT_FAILED.
            if (requestCode >= 0) {
                mTransactionManager.startTransaction(requestCode);
            } else {
                mTransactionManager.failTransaction(requestCode);
            }
            notifyListener();
        }
    }

    @Override
    public final void setIAPEventListener(IPurchaseEventListener listener) {
        // Passing null silences notifications, since notifyListener skips a null listener.
        mListener = listener;
    }
}
