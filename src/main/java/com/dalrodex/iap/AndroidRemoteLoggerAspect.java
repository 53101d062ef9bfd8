/*
 * Keeps one static PurchaseEventHandler and a map of sku details shared by every advice. Each
 * getSkuDetails reply fills the map. A later buy intent reply for a product goes to the handler
 * with a details bundle rebuilt from that map, so details travel with the transaction only when
 * getSkuDetails saw the product first. Calls into the handler lock on it and map access locks the
 * map, so advices running on different threads don't interleave.
 */
package com.dalrodex.iap;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.dalrodex.iap_utils.IPurchaseEventHandler;
import com.dalrodex.iap_utils.PurchaseEventHandler;
import com.dalrodex.iap_utils.Utils;
import com.dalrodex.utils.L;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Feeds the purchase events of the game's billing plug-in to the PurchaseEventHandler: the sku
 * details and buy intent replies of the billing service, the start of the purchase screen, and the
 * purchase result that reaches the activity.
 */
@Aspect
public class AndroidRemoteLoggerAspect {
    /**
     * The one instance, created while the class loads; null when that failed.
     */
    public static AndroidRemoteLoggerAspect ajc$perSingletonInstance = null;
    private static Throwable initFailureCause;

    private static final PurchaseEventHandler sPurchaseEventHandler = new PurchaseEventHandler();

    /**
     * The latest sku details seen for each product id, as the billing service's JSON.
     */
    private static final Map<String, String> sSkuDetails = new HashMap<String, String>();

    static {
        // A failure is kept in initFailureCause instead of thrown, so loading the class still
        // succeeds and aspectOf reports the cause later.
        try {
            ajc$postClinit();
        } catch (Throwable e) {
            initFailureCause = e;
        }
    }

    private static void ajc$postClinit() {
        ajc$perSingletonInstance = new AndroidRemoteLoggerAspect();
    }

    /**
     * Returns the instance AspectJ's woven call sites use; throws NoAspectBoundException carrying
     * the kept cause when creation failed.
     */
    public static AndroidRemoteLoggerAspect aspectOf() {
        if (ajc$perSingletonInstance == null)
            throw new NoAspectBoundException("com.dalrodex.iap.AndroidRemoteLoggerAspect", initFailureCause);
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    public static void initListener(IPurchaseEventHandler.IPurchaseEventListener listener) {
        sPurchaseEventHandler.setIAPEventListener(listener);
    }

    /**
     * Called by the activities with every activity result; the handler keeps only the result of
     * the purchase it started.
     */
    public void adviceOnActivityResult(int requestCode, int resultCode, Intent data) {
        synchronized (sPurchaseEventHandler) {
            sPurchaseEventHandler.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Runs after each getSkuDetails call on any IInAppBillingService implementation returns
     * normally, receiving the returned bundle.
     */
    @AfterReturning(pointcut = "call(android.os.Bundle com.android.vending.billing.IInAppBillingService+.getSkuDetails(int, String, String, android.os.Bundle))",
            returning = "skuDetails")
    public void adviceOnGetSkuDetails(Bundle skuDetails) {
        // A null reply or one whose code is not OK is ignored; a reply without a code counts as
        // OK.
        if (skuDetails == null
                || Utils.getResponseCodeFromBundle(skuDetails) != IPurchaseEventHandler.BILLING_RESPONSE_RESULT_OK) {
            return;
        }
        ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return;
        }
        // Each entry is JSON keyed by its productId, so a product seen again replaces its older
        // details; an entry that is not JSON or lacks productId is logged and skipped while the
        // rest are stored.
        for (String details : detailsList) {
            try {
                String productId = new JSONObject(details).getString("productId");
                synchronized (sSkuDetails) {
                    sSkuDetails.put(productId, details);
                }
            } catch (JSONException e) {
                if (L.isEnabled()) {
                    L.e(e, "Unreadable sku details: %s", details);
                }
            }
        }
    }

    /**
     * A buy intent reply starts a transaction for its product, with the product's sku details if
     * they were seen.
     */
    @AfterReturning(pointcut = "call(android.os.Bundle com.android.vending.billing.IInAppBillingService+.getBuyIntent(int, String, String, String, String)) "
            + "&& args(apiVersion, packageName, productId, itemType, developerPayload)",
            returning = "buyIntentBundle")
    public void adviceOnGetBuyIntent(int apiVersion, String packageName, String productId, String itemType,
                                     String developerPayload, Bundle buyIntentBundle) {
        // Rebuilds a reply shaped like getSkuDetails' own, an OK code and a one-item DETAILS_LIST,
        // so the handler reads both the same way; a product never seen gets null.
        Bundle skuDetails = null;
        String details;
        synchronized (sSkuDetails) {
            details = sSkuDetails.get(productId);
        }
        if (details != null) {
            ArrayList<String> detailsList = new ArrayList<String>();
            detailsList.add(details);
            skuDetails = new Bundle();
            skuDetails.putInt("RESPONSE_CODE", IPurchaseEventHandler.BILLING_RESPONSE_RESULT_OK);
            skuDetails.putStringArrayList("DETAILS_LIST", detailsList);
        }
        synchronized (sPurchaseEventHandler) {
            sPurchaseEventHandler.handleBuyIntent(buyIntentBundle, skuDetails, productId);
        }
    }

    /**
     * Binds only the first two arguments of startIntentSenderForResult; the wildcard matches the
     * rest.
     */
    @AfterReturning("call(void android.app.Activity+.startIntentSenderForResult(android.content.IntentSender, int, android.content.Intent, int, int, int)) "
            + "&& args(intentSender, requestCode, ..)")
    public void adviceOnStartIntentSenderForResult(IntentSender intentSender, int requestCode) {
        synchronized (sPurchaseEventHandler) {
            sPurchaseEventHandler.handleStartIntentSender(intentSender, requestCode);
        }
    }
}
