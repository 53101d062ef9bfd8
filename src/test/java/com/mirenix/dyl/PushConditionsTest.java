/*
 * Checks which execution conditions make MessageExecutor reject a push message, and with which
 * Reason, where null means the message may be shown. check builds a Message from JSON holding an
 * action, a destination and a conditions object. It then runs the message against an app provider
 * and a file-system message history. A history written through one repository instance is read by
 * the checks that come after it.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrodex.gcm.services.impl.AppProvider;
import com.dalrodex.gcm.services.impl.FileSystemPushMsgRepo;
import com.dalrodex.utils.gcm.data.Message;
import com.dalrodex.utils.gcm.handlers.MessageExecutor;
import com.dalrodex.utils.gcm.handlers.NotificationLogInfo.Reason;
import com.dalrodex.utils.tools.MetadataAdapterTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MessageExecutor's conditions decide whether a received message is shown. */
@RunWith(RobolectricTestRunner.class)
public class PushConditionsTest {

    /**
     * One hour is 3,600,000 ms.
     */
    private static final long HOUR_MS = 60 * 60 * 1000L;

    private static Reason check(String action, String destination, String conditions) {
        FileSystemPushMsgRepo history = new FileSystemPushMsgRepo(Host.app());
        // The conditions text is pasted inside braces, so an empty string gives an empty
        // conditions object.
        Message message = MetadataAdapterTool.toObject(String.format("{\"campaign_id\":\"c\",\"message\":\"m\","
                + "\"execution\":{\"action\":\"%s\",\"destination\":\"%s\",\"conditions\":{%s}}}",
                action, destination, conditions), Message.class);
        return new MessageExecutor(new AppProvider(Host.app()), history).checkMesageExecution(message);
    }

    @Test
    public void conditionsRejectOrAllowAMessage() {
        String url = "http://127.0.0.1:18089/console/welcome";
        // This passes because the test's own package is present and com.other.game is not, which
        // meets both lists.
        assertNull(check("open_url", url, "\"installed\":[\"com.mirenix.dyl\"],\"not_installed\":[\"com.other.game\"]"));
        // One package listed as installed is absent, so the message is refused with APP_MISSING.
        assertEquals(Reason.APP_MISSING, check("open_url", url, "\"installed\":[\"com.mirenix.dyl\",\"com.other.game\"]"));
        // A package listed as not_installed is present, so the message is refused with
        // APP_INSTALLED.
        assertEquals(Reason.APP_INSTALLED, check("open_url", url, "\"not_installed\":[\"com.other.game\",\"com.mirenix.dyl\"]"));
        // For Launch, the destination is a package; the game's own is found, the other game is
        // not.
        assertNull(check("Launch", "com.mirenix.dyl", ""));
        assertEquals(Reason.APP_MISSING, check("Launch", "com.other.game", ""));

        // the kit's start set the activation time just now
        assertEquals(Reason.MIN_DELAY_FROM_ACTIVATION, check("open_url", url, "\"minimumDelayHours\":1"));
        // Marks the last shown message as 2 hours ago: a required gap of 3 hours then refuses the
        // message, and a gap of 1 hour allows it.
        new FileSystemPushMsgRepo(Host.app()).setLastDisplayedMsgDate(System.currentTimeMillis() - 2 * HOUR_MS);
        assertEquals(Reason.MIN_DELAY_FROM_NOTIFICATION, check("open_url", url, "\"delayBetweenNotificationsHours\":3"));
        assertNull(check("open_url", url, "\"delayBetweenNotificationsHours\":1"));
    }
}
