/*
 * Checks the push flow from startup to retry. It checks the registration sent at startup, pushes
 * delivered as receive broadcasts that are rejected or shown, and the actions run from a
 * notification or a click intent. It also checks the retry alarm set when the push API refuses the
 * registration. push() delivers a message and pumps the host, while click() sends the action
 * intent built from a message and returns the activity it started. Results are read from the
 * server's request log, the remote log and the notification manager.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalrodex.analytics.AdvertiserIdGetter;
import com.dalrodex.gcm.services.IPushManager;
import com.dalrodex.gcm.services.ServiceProvider;
import com.dalrodex.gcm.services.impl.AndroidServiceProvider;
import com.dalrodex.utils.gcm.handlers.AutomaticRetryExponentialBackOff;
import com.dalrodex.utils.gcm.handlers.NotificationActionListener;
import com.facebook.unity.FBUnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

/** Push registration at start, a push shown as a notification, its click, the retry alarm. */
@RunWith(RobolectricTestRunner.class)
public class PushJobTest {

    /**
     * The four %s fill, in order, the campaign id, the action, the destination and the body of the
     * conditions object; an empty last value leaves no conditions.
     */
    private static final String MESSAGE = "{\"campaign_id\":\"%s\",\"campaign_name\":\"spring\",\"icon\":\"app_icon\","
            + "\"title\":\"Back to the cave\",\"message\":\"New levels wait\","
            + "\"execution\":{\"action\":\"%s\",\"destination\":\"%s\",\"conditions\":{%s}}}";
    private static final String URL = "http://127.0.0.1:18089/console/welcome";

    private static void push(String data) {
        Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(Host.app().getPackageName()).putExtra("data", data));
        Host.pump();
    }

    private static Intent click(String data) throws Exception {
        NotificationActionListener.createIntent(Host.app(), data).send();
        Host.pump();
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void pushRegistersShowsMessagesRunsTheirActionsAndRetries() throws Exception {
        // Both the registration and a log upload must reach the server before the payload is read.
        Host.await(() -> Requests.has("PUT", "/push/user/") && Requests.has("POST", "/logger/upload"));
        StandInServer.Request registration = Requests.find("PUT", "/push/user/");
        // The registration path ends in the device's advertiser id.
        assertEquals("/push/user/" + AdvertiserIdGetter.getAdvertiserId(Host.app()), registration.path);
        assertEquals("standin-game-api-key", registration.header("X-API-Key"));
        JSONObject payload = new JSONObject(registration.body);
        SharedPreferences session = Host.app().getSharedPreferences("session", Context.MODE_PRIVATE);
        // The reg_id sent must equal the id kept in the session preferences, which is stored there
        // with app version 1.
        assertEquals(session.getString("registration_id", null), payload.getString("reg_id"));
        assertEquals(1, session.getInt("appVersion", 0));
        assertEquals("0123456789abcdef", payload.getString("android_id"));
        assertEquals("com.mirenix.dyl", payload.getString("app_id"));

        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cut off after its first field, this message cannot build its log info, so it is rejected
        // as invalid JSON without a notification.
        push("{\"campaign_id\":\"c0\",");
        // Its not_installed condition names this game itself, which is installed, so it is
        // rejected with the reason app_installed.
        push(String.format(MESSAGE, "c1", "open_url", URL, "\"not_installed\":[\"com.mirenix.dyl\"]"));
        // c1 was pushed after c0, so once c1's line is in the remote log, c0's line is expected
        // there as well.
        Host.await(() -> Requests.remoteLog().contains("campaign_id=c1/reason=app_installed"));
        assertTrue(Requests.remoteLog().contains("com.mirenix.dyl/notification/event=rejected/reason=invalid_json"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        // With no conditions, this message is shown.
        push(String.format(MESSAGE, "c2", "open_url", URL, ""));
        Host.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
        Notification shown = shadowOf(notifications).getNotification(AndroidServiceProvider.NOTIFICATION_ID);
        assertEquals("Back to the cave", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New levels wait", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent runs the open_url action, which must start a VIEW of the
        // destination URL.
        shown.contentIntent.send();
        Host.pump();
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());

        assertEquals(FBUnityPlayerActivity.class.getName(),
                click(String.format(MESSAGE, "c3", "launch", "com.mirenix.dyl", "")).getComponent().getClassName());
        // The market action must open the store page of the destination with a URL-encoded
        // referrer. That referrer names this game as source, notification as medium, the campaign
        // name as content and the campaign id as campaign.
        assertEquals("https://play.google.com/store/apps/details?id=com.other.game&referrer=utm_source%3Ddyl"
                + "%26utm_medium%3Dnotification%26utm_content%3Dspring%26utm_campaign%3Dc4",
                click(String.format(MESSAGE, "c4", "market", "com.other.game", "")).getDataString());

        // A registration id is already kept, so onStartup sends it again; the 503 makes
        // PushManager call scheduleRetry, which sets the back-off alarm 60 s ahead for a first
        // failure.
        StandInServer.failPath("/push/user/", 503);
        ServiceProvider.getInstance(IPushManager.class).onStartup();
        // Forcing collections while waiting shows that the refusal still arrives, since
        // PushManager keeps each pending client in a set until its answer.
        Host.await(() -> {
            System.gc(); // the request holds the registration's REST manager only weakly
            return Host.alarm(AutomaticRetryExponentialBackOff.ACTION) != null;
        });
        StandInServer.clearFailures();
        // Requests are cleared so that the PUT awaited next can only come from the fired alarm.
        StandInServer.clearRequests();
        Host.fireAlarm(AutomaticRetryExponentialBackOff.ACTION);
        Host.await(() -> Requests.has("PUT", "/push/user/"));
    }
}
