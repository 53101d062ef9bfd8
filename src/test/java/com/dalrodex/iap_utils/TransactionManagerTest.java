/*
 * Drives TransactionManager through a purchase. setUp hands it a details bundle for "gems" and
 * starts a transaction with request code 1001. Each test then feeds updateActualTransaction an
 * activity result and reads the state of getActualTransaction. The last test instead starts a
 * second transaction for a product missing from the details and expects it to fail before any
 * result arrives.
 */
package com.dalrodex.iap_utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalrodex.utils.AppContextHolder;
import com.mirenix.dyl.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransactionManagerTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own manager
     * and the transaction started in setUp never carries over.
     */
    private final TransactionManager mManager = new TransactionManager();

    @Before
    public void setUp() {
        AppContextHolder.setContext(Host.app());
        Bundle sku = new Bundle();
        sku.putInt("RESPONSE_CODE", 0);
        sku.putStringArrayList("DETAILS_LIST", new ArrayList<>(Arrays.asList(
                "{\"productId\":\"gems\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}")));
        mManager.initTransaction("gems", sku, null);
        mManager.startTransaction(1001);
    }

    @Test
    public void aPurchaseTheUserCancelsEndsCancelled() {
        mManager.updateActualTransaction(Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals(Transaction.State.CANCELLED, mManager.getActualTransaction().getStatus());
    }

    @Test
    public void aPurchaseWithoutItsDataFails() {
        // The result is RESULT_OK with response code 0 but no purchase data in the intent, and the
        // test expects FAILED rather than success.
        mManager.updateActualTransaction(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        assertEquals(Transaction.State.FAILED, mManager.getActualTransaction().getStatus());
    }

    @Test
    public void aPurchaseTheBillingServiceRefusesFailsWithItsReason() {
        mManager.updateActualTransaction(Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        assertEquals(Transaction.State.FAILED, mManager.getActualTransaction().getStatus());
        // The log info joins the response code and its reason with a colon, as this string shows
        // for code 7.
        assertEquals("7:Item already owned", mManager.getActualTransaction().getLogInfo());
    }

    @Test
    public void aProductMissingFromTheDetailsFailsAtOnce() {
        Bundle sku = new Bundle();
        sku.putInt("RESPONSE_CODE", 0);
        sku.putStringArrayList("DETAILS_LIST", new ArrayList<>(Arrays.asList("{\"productId\":\"gems\"}")));
        mManager.initTransaction("coins", sku, null);
        mManager.startTransaction(1002);
        assertEquals(Transaction.State.FAILED, mManager.getActualTransaction().getStatus());
    }
}
