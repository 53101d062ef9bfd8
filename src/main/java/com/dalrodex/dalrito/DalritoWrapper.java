/*
 * Sends a purchase Transaction to the Dalrito event tracker as a revenue event and returns false
 * if any step of that throws.
 */
package com.dalrodex.dalrito;

import com.dalrito.sdk.EventTracker;
import com.dalrito.sdk.SdkAgent;
import com.dalrodex.iap_utils.Transaction;
import com.dalrodex.utils.L;

public class DalritoWrapper {
    private static EventTracker eventTracker;
    private final static String TAG = DalritoWrapper.class.getSimpleName();

    static {
        // The tracker is fetched once when the class loads and is shared by all calls.
        eventTracker = SdkAgent.getEventTracker();
    }

    public static boolean sendRevenueEvent(Transaction transaction) {
        float amountInFloat = 0;
        boolean revenueEventSuccessfullySent = true;
        try {
            // Divides the parsed price string by 1000000, so "1990000" is sent as 1.99; a
            // non-numeric price throws into the catch.
            amountInFloat = Float.parseFloat(transaction.getPriceAmount())/1000000;
            eventTracker.sendRevenueEvent(transaction.getCurrency(), amountInFloat, transaction.getProductId());
            L.d("invoked eventTracker.sendRevenueEvent(%s, %f, %s)", transaction.getCurrency(), amountInFloat, transaction.getProductId());
        } catch (Exception ex) {
            // amountInFloat is still 0 in this log when parsing was the step that failed.
            L.w("%s Got an exception for (transaction id: %s, price: %f, getProductId: %s)",
                    TAG, transaction.getTransactionId(), amountInFloat, transaction.getProductId());
            revenueEventSuccessfullySent = false;
        }

        return revenueEventSuccessfullySent;
    }

}
