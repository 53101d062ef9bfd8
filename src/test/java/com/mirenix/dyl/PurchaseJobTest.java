package com.mirenix.dyl;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.dalrodex.iap.AndroidRemoteLoggerAspect;
import com.facebook.unity.FBUnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboIntentSender;

import java.util.ArrayList;
import java.util.Collections;

import server.StandInServer;

/** A purchase made through the game's billing plug-in is reported natively and to the tracker. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseJobTest.ShadowCreatorOfIntentSender.class)
public class PurchaseJobTest {

    @Test
    public void aPurchaseIsReported() throws Exception {
        FBUnityPlayerActivity game = Host.launch().get();
        AndroidRemoteLoggerAspect advice = AndroidRemoteLoggerAspect.aspectOf();

        // The billing plug-in asks the billing service for the product and a buy intent (the woven
        // calls hand each reply to the kit), then starts the purchase screen.
        Bundle skuDetails = new Bundle();
        // A RESPONSE_CODE of 0 is the billing protocol's success code, here and in the buy-intent
        // and activity-result replies.
        skuDetails.putInt("RESPONSE_CODE", 0);
        // The price "$0.99", the 990000 micros and USD in this entry come back as fields of the
        // logPurchaseSuccess line and in the tracker body.
        skuDetails.putStringArrayList("DETAILS_LIST", new ArrayList<>(Collections.singletonList("{\"productId\":\"gems\","
                + "\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\",\"title\":\"Gems\"}")));
        // The details reply reaches the aspect before the buy intent, following the plug-in's own
        // call order described above.
        advice.adviceOnGetSkuDetails(skuDetails);
        // The PendingIntent stands for the purchase screen; the IntentSender that is started is
        // taken from it.
        PendingIntent purchaseScreen = PendingIntent.getActivity(Host.app(), 0, new Intent("com.android.vending.billing.PURCHASE"), 0);
        // This is the value the shadowed getCreatorPackage returns for the sender taken at the buy
        // step.
        shadowOf(purchaseScreen).setCreatorPackage("com.android.vending");
        Bundle buyIntent = new Bundle();
        buyIntent.putInt("RESPONSE_CODE", 0);
        buyIntent.putParcelable("BUY_INTENT", purchaseScreen);
        // The arguments are billing API version 3, the game's package, the product id "gems", the
        // type "inapp" and an empty developer payload.
        advice.adviceOnGetBuyIntent(3, game.getPackageName(), "gems", "inapp", "", buyIntent);
        IntentSender sender = purchaseScreen.getIntentSender();
        // Request code 1001 must match the code passed to the advice below and to
        // callOnActivityResult, or the result would not pair with the started purchase.
        game.startIntentSenderForResult(sender, 1001, new Intent(), 0, 0, 0);
        advice.adviceOnStartIntentSenderForResult(sender, 1001);

        // The purchase screen answers the game's activity.
        shadowOf(game).callOnActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"GPA.1\",\"productId\":\"gems\",\"purchaseTime\":1500000000000,\"purchaseState\":0}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature"));

        // Every report line starts with the reporter id and a tab, followed by tab-separated
        // fields.
        String id = "standin-reporter-id\t";
        assertTrue(Requests.reportLines().contains(id + "logPurchaseStarted\tgems\tfalse"));
        // Fields in order: product, price and micros from the details, currency, purchaseTime and
        // orderId from INAPP_PURCHASE_DATA, then false.
        assertTrue(Requests.reportLines().contains(id + "logPurchaseSuccess\tgems\t$0.99\t990000\tUSD\t1500000000000\tGPA.1\tfalse"));
        // The tracker post is polled for rather than checked once.
        Host.await(() -> {
            for (StandInServer.Request request : StandInServer.requests()) {
                // A request matches only if it is a tracker event carrying both the purchase's
                // currency and the product name.
                if (request.path.startsWith("/tracker/events") && request.body.contains("\"currency\":\"USD\"")
                        && request.body.contains("\"name\":\"gems\"")) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Android's activity manager tells who made an IntentSender; Robolectric's leaves it unanswered,
     * so the answer comes from the PendingIntent the sender stands for.
     */
    @Implements(IntentSender.class)
    public static class ShadowCreatorOfIntentSender {
        /**
         * Robolectric injects the IntentSender that this shadow stands in for.
         */
        @RealObject
        private IntentSender mSender;

        @Implementation
        protected String getCreatorPackage() {
            // The cast throws ClassCastException for any IntentSender that is not a
            // RoboIntentSender; the one from PendingIntent.getIntentSender passes.
            return ((RoboIntentSender) mSender).getPendingIntent().getCreatorPackage();
        }

        @Implementation
        protected int getCreatorUid() {
            // The uid comes from the same backing PendingIntent, just as the package does.
            return ((RoboIntentSender) mSender).getPendingIntent().getCreatorUid();
        }
    }
}
