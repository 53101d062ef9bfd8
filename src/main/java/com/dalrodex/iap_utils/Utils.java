package com.dalrodex.iap_utils;

import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.utils.L;

/**
 * Reads the billing response codes out of the billing service's replies.
 */
public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    /**
     * The response code of a billing reply bundle. A bundle without one counts as OK, as the
     * billing service leaves it out of some successful replies; a value that is not a number is a
     * bad response.
     */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get(RESPONSE_CODE);
        if (code == null) {
            return IPurchaseEventHandler.BILLING_RESPONSE_RESULT_OK;
        } else if (code instanceof Integer) {
            return ((Integer) code).intValue();
        } else if (code instanceof Long) {
            // A Long is narrowed to int.
            return (int) ((Long) code).longValue();
        }

        if (L.isEnabled()) {
            L.e(TAG + " Unexpected type for the response code: " + code.getClass().getName());
        }
        return IPurchaseEventHandler.IABHELPER_BAD_RESPONSE;
    }

    /**
     * The response code of a purchase result intent, read the same way as from a bundle.
     */
    public static int getResponseCodeFromIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // An intent without extras counts as OK, like a bundle without a response code.
        if (extras == null) {
            return IPurchaseEventHandler.BILLING_RESPONSE_RESULT_OK;
        }
        return getResponseCodeFromBundle(extras);
    }

    /**
     * A readable description of a billing or helper response code, prefixed by the code itself.
     */
    public static String getResponseDesc(int code) {
        String desc;
        switch (code) {
            case IPurchaseEventHandler.BILLING_RESPONSE_RESULT_OK:
                desc = "OK";
                break;
            case IPurchaseEventHandler.BILLING_RESPONSE_RESULT_USER_CANCELED:
                desc = "User canceled";
                break;
            case IPurchaseEventHandler.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                desc = "Billing unavailable";
                break;
            case IPurchaseEventHandler.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                desc = "Item unavailable";
                break;
            case IPurchaseEventHandler.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                desc = "Developer error";
                break;
            case IPurchaseEventHandler.BILLING_RESPONSE_RESULT_ERROR:
                desc = "Error";
                break;
            case IPurchaseEventHandler.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                desc = "Item already owned";
                break;
            case IPurchaseEventHandler.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                desc = "Item not owned";
                break;
            case IPurchaseEventHandler.IABHELPER_REMOTE_EXCEPTION:
                desc = "Remote exception";
                break;
            case IPurchaseEventHandler.IABHELPER_BAD_RESPONSE:
                desc = "Bad response received";
                break;
            case IPurchaseEventHandler.IABHELPER_SEND_INTENT_FAILED:
                desc = "Send intent failed";
                break;
            case IPurchaseEventHandler.IABHELPER_UNKNOWN_PURCHASE_RESPONSE:
                desc = "Unknown purchase response";
                break;
            case IPurchaseEventHandler.IABHELPER_UNKNOWN_ERROR:
                desc = "Unknown error";
                break;
            default:
                desc = "Unknown response code";
                break;
        }
        // Unknown codes still carry their number, e.g. the code, a ':', then "Unknown response
        // code".
        return code + ":" + desc;
    }
}
