/*
 * Drives the opt-in choice end to end. The user first accepts in the dialog while the server fails
 * tag requests, and the test checks the retry on the next resume and the PUT it sends. The choice
 * is then flipped through the catalog's settings menu and its opt-out item. Finally, an HTML
 * answer must count as a failure in the Analytics hits. Tag requests are picked out of
 * StandInServer's request log by method and path, and failures are found by scanning the recorded
 * hits for the false result page.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import com.dalrodex.analytics.AdvertiserIdGetter;
import com.dalrodex.api.exchange.ExchangeManager;
import com.dalrodex.publishingkit.R;
import com.facebook.unity.FBUnityPlayerActivity;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import server.StandInServer;

/** The user's opt-in choice, from the dialog and the catalog's opt-out menu, reaches the tag API. */
@RunWith(RobolectricTestRunner.class)
public class OptInJobTest {

    @Test
    public void theChoiceReachesTheTagApi() throws Exception {
        ActivityController<FBUnityPlayerActivity> game = Host.launch();
        Dialog optIn = ShadowDialog.getLatestDialog();
        assertTrue(optIn.isShowing());

        // The user accepts while the tag API fails: the choice is kept and sent on the next resume.
        StandInServer.failPath("/tag/", 500);
        optIn.findViewById(R.id.opt_alright_button).performClick();
        assertFalse(optIn.isShowing());
        // The failure hit is awaited before the failures are cleared, so the first PUT is known to
        // have met the 500 and not a later success.
        Host.await(OptInJobTest::failureReported);
        StandInServer.clearFailures();
        // This pause and resume is the resume that resends the kept choice. The count of 2 covers
        // the failed PUT and the resent one.
        game.pause().resume();
        assertEquals("the dismissed dialog stays away", optIn, ShadowDialog.getLatestDialog());
        Host.await(() -> tagRequests().size() == 2);

        // Index 1 is the PUT sent after the failures were cleared, so the path, key header and
        // body are checked on that one.
        StandInServer.Request sent = tagRequests().get(1);
        String userId = AdvertiserIdGetter.getAdvertiserId(Host.app());
        // The path embeds the advertiser id read back through AdvertiserIdGetter, so the tag is
        // keyed by that id.
        assertEquals("/tag/user/" + userId + "/tag", sent.path);
        assertEquals("standin-game-api-key", sent.header("X-API-Key"));
        JSONObject body = new JSONObject(sent.body);
        assertEquals("Dalrodex_Subscriber", body.getString("name"));
        assertEquals("bool", body.getString("type"));
        assertTrue(body.getBoolean("value"));

        // The catalog's settings menu: the opt-out item, whose checkbox (checked: opted in) sends false.
        ExchangeManager.getInstance().showCatalog();
        Host.await(() -> shadowOf(Host.app()).peekNextStartedActivity() != null);
        Host.startNextActivity().findViewById(R.id.top_toolbar_settings).performClick();
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(Host.app().getString(R.string.dalrodex_advanced_settings), menu.getAdapter().getItem(0).toString());
        menu.clickOnItem(0);
        Host.pump();
        AlertDialog optOut = ShadowAlertDialog.getLatestAlertDialog();
        // The item starts checked because the resent choice was true. Clicking it unchecks it, and
        // the third PUT carries false.
        assertTrue(optOut.getListView().isItemChecked(0));
        shadowOf(optOut).clickOnItem(0);
        Host.await(() -> tagRequests().size() == 3);
        assertFalse(new JSONObject(tagRequests().get(2).body).getBoolean("value"));

        // An HTML error page from the tag API is reported as a failure, like a failed request.
        List<Map<String, String>> hits = GoogleAnalytics.getInstance(Host.app()).getHits();
        // The hits already recorded include the false result from the earlier 500. Only hits after
        // this index are searched, so the HTML case is judged on its own.
        int seen = hits.size();
        StandInServer.answerPath("/tag/", "<html><body>502 Bad Gateway</body></html>");
        // Clicking the same item again sends one more tag request, and this one is answered with
        // the HTML page.
        shadowOf(optOut).clickOnItem(0);
        Host.await(() -> String.valueOf(hits.subList(seen, hits.size())).contains("/OptIn/Result=false"));
        StandInServer.answerPath("/tag/", "{\"success\":true,\"message\":\"\"}");
    }

    /**
     * Returns true once the string form of any recorded hit mentions the false opt-in result,
     * whenever that hit was recorded, and false on an empty hit list.
     */
    private static boolean failureReported() {
        for (Map<String, String> hit : GoogleAnalytics.getInstance(Host.app()).getHits()) {
            if (String.valueOf(hit).contains("/OptIn/Result=false")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the PUT requests under /tag/ in the order StandInServer.requests() yields them. The
     * test's indexes 1 and 2 assume that order follows the order of sending.
     */
    private static List<StandInServer.Request> tagRequests() {
        List<StandInServer.Request> puts = new ArrayList<>();
        for (StandInServer.Request request : StandInServer.requests()) {
            if (request.method.equals("PUT") && request.path.startsWith("/tag/")) {
                puts.add(request);
            }
        }
        return puts;
    }
}
