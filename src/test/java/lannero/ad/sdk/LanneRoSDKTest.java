/*
 * Feeds referrers straight to the SDK's receiver and runs its request service on the test thread.
 * Only referrers with the service's own utm_source may be sent, and a URL-encoded referrer must be
 * decoded. A parameter with an empty value must not stop the campaign from being read.
 */
package lannero.ad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.mirenix.dyl.Host;
import com.mirenix.dyl.Requests;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LanneRoSDKTest {

    @Test
    public void theTagIsTakenFromLanneRoReferrersPlainOrEncoded() {
        receive("utm_source=google&utm_campaign=spring");
        // Counts requests to the endpoint; for a different source there must be none.
        assertEquals("another source's campaign is not LanneRo's", 0, StandInServer.requests().stream()
                .filter(request -> request.path.startsWith("/v2/ws.php")).count());

        receive("utm_source%3Dlannero%26utm_campaign%3Dautumn");
        assertTrue(Requests.has("GET", "/v2/ws.php?mobtag=autumn&"));

        // A parameter with an empty value is read as empty, and the campaign is still sent.
        new File(Environment.getExternalStorageDirectory(), "LanneRo/" + Host.app().getPackageName()).delete();
        // The marker left by the earlier send was deleted above, so this send is not skipped.
        receive("utm_source=lannero&utm_term=&utm_campaign=winter");
        assertTrue(Requests.has("GET", "/v2/ws.php?mobtag=winter&"));
    }

    /** The store's broadcast, then the request service's work, here on this thread. */
    private static void receive(String referrer) {
        new LanneRoSDK().onReceive(Host.app(), new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // onHandleIntent is called directly with a null intent, so the requests are made before
        // receive returns and the asserts need no waiting.
        Robolectric.buildService(LanneRoSDK.ProcessCode.class).create().get().onHandleIntent(null);
    }
}
