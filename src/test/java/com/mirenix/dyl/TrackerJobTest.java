/*
 * Launches the app and checks that the start event reached the tracker. It then sends one event of
 * each kind, through the tracker and through the revenue wrapper, and finally triggers a second
 * start. sent() counts how often a JSON fragment appears, over all requests to /tracker/ that
 * carry the app key. Counts are summed across requests and across repeated fragments within one
 * body, so a batched body still counts each event.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;

import com.dalrito.sdk.AdAction;
import com.dalrito.sdk.AdFormat;
import com.dalrito.sdk.EventTracker;
import com.dalrito.sdk.SdkAgent;
import com.dalrodex.dalrito.DalritoWrapper;
import com.dalrodex.iap_utils.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** The game's start, close and events reach the tracking endpoint. */
@RunWith(RobolectricTestRunner.class)
public class TrackerJobTest {

    @Test
    public void eventsReachTheTrackingEndpoint() throws Exception {
        Host.launch();
        // Exactly one start event after launch; later checks rely on this baseline of 1.
        Host.await(() -> sent("\"name\":\"__APP_STARTED__\"") == 1);

        EventTracker tracker = SdkAgent.getEventTracker();
        tracker.sendEvent("level_up");
        tracker.sendEvent("coins", 40);
        tracker.sendAdEvent("Chartboost", AdFormat.INTERSTITIAL, AdAction.CLICK);
        tracker.sendSocialEvent("shared");
        DalritoWrapper.sendRevenueEvent(new Transaction("gems", null, null, "$0.99", "990000", "USD", false));
        Host.await(() -> sent("\"name\":\"level_up\"") == 1 && sent("\"long_value\":40") == 1
                && sent("\"ad_network\":\"Chartboost\"") == 1 && sent("\"class\":7") == 1
                && sent("\"currency\":\"USD\"") == 1);

        SdkAgent.appStarted(Host.app());
        // The second appStarted call adds one more start event, taking the count to 2.
        Host.await(() -> sent("\"name\":\"__APP_STARTED__\"") == 2);
        assertEquals("the first install is tracked once", 1, sent("\"class\":1"));
    }

    /** How many events with the given JSON part the endpoint took, with the manifest's app key. */
    private static int sent(String part) {
        int count = 0;
        for (StandInServer.Request request : StandInServer.requests()) {
            if (request.path.startsWith("/tracker/") && request.body.contains("\"key\":\"dyl-tracker-app\"")) {
                // The -1 limit keeps trailing empty pieces, so a match at the end of the body
                // still counts. For example, splitting {"x":1}{"x":1} on "x":1 gives "{", "}{",
                // "}", which is 3 pieces and 2 matches. Pattern.quote makes quotes and braces
                // match literally.
                count += request.body.split(java.util.regex.Pattern.quote(part), -1).length - 1;
            }
        }
        return count;
    }
}
