package com.mirenix.dyl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.dalrodex.ads.AdsLifeCycle;
import com.dalrodex.ads.AdsLifeCycleFactoryImpl;
import com.dalrodex.ads.ExternalAdsMethods;
import com.dalrodex.api.ads.IntersitialAd;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.services.ServicesProvider;
import com.dalrodex.services.location.Location;
import com.dalrodex.services.storage.StorageServices;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import server.StandInServer;

/** The ads configuration comes from the server and is kept; its order for the user's place picks the network. */
@RunWith(RobolectricTestRunner.class)
public class AdsConfigJobTest {

    @Test
    public void theKeptConfigurationPicksTheNetworkForTheUsersCountry() throws Exception {
        Activity game = Host.launch().get();
        StorageServices storage = ServicesProvider.instance.getStorageServices();
        // The stored property holds the raw bytes of the server's file.
        Host.await(() -> storage.propertyExists("AdsConfigJson"));
        assertArrayEquals(Files.readAllBytes(StandInServer.DATA_DIR.resolve("ads/config")),
                storage.getProperty("AdsConfigJson"));

        // The next start, in the US, with the server failing: the kept configuration decides.
        ServicesProvider.instance.getLocationServices().saveLocationToPersistentStorage(
                new Location(40.71, -74.0, 0, "US", "NORTH_AMERICA"));
        // The location is kept first and the download then fails, so the next start must choose
        // from the stored config with the US entry.
        StandInServer.failPath("/ads/config", 500);
        startAds(game);
        // Waits for both the failed download and a cached overlay, so the show below runs on the
        // kept config.
        Host.await(() -> reported("DownloadingConfig/Result=Failure")
                && ExternalAdsMethods.hasInterstitialInCache(IntersititialAdKind.Overlay.ordinal()));
        int before = UnityPlayer.messages.size();
        // Asking for Both lets either kind win; the first message shows which network was picked.
        IntersitialAd.getInstnace().displayInterstitialAd(IntersititialAdKind.Both, "menu");
        Host.pump();
        // Only Chartboost shows overlays; the US entry puts it first, "*" puts AdMob first.
        assertEquals("onInterstitialShown(Overlay)",
                UnityPlayer.messages.get(before)[1] + "(" + UnityPlayer.messages.get(before)[2] + ")");
        // The show is reported with the caller's placement.
        Host.await(() -> reported("DisplayAd/Result=Success/AdPlacement=menu/MediaType=Interstitial/AdProvider=Chartboost"));

        // A download with a faulty rule (no Providers) and a provider's Ids that are not an object
        // is used without them and kept; one with no Config array fails and leaves it in force.
        StandInServer.clearFailures();
        // The US rule has no Providers, the NORTH_AMERICA rule names MillennialMedia, and
        // AdColony's Ids entry is a string, not an object.
        String faulty = "{\"Id\":\"b\",\"Config\":[{\"Location\":\"US\",\"MediaType\":\"INTERSTITIAL\",\"OS\":\"ANDROID\"},"
                + "{\"Location\":\"NORTH_AMERICA\",\"MediaType\":\"INTERSTITIAL\",\"OS\":\"ANDROID\",\"Providers\":\"MillennialMedia\"}],"
                + "\"Ids\":{\"Vungle\":{\"AppId\":\"v\"},\"AdColony\":\"none\"}}";
        StandInServer.answerPath("/ads/config", faulty);
        startAds(game);
        // Stored byte for byte, which shows the faulty config was accepted and kept.
        Host.await(() -> Arrays.equals(faulty.getBytes(StandardCharsets.UTF_8), storage.getProperty("AdsConfigJson")));
        // Without a Config array, the failure is reported with this Id and the stored config stays
        // in force.
        StandInServer.answerPath("/ads/config", "{\"Id\":\"c\"}");
        AdsLifeCycle last = startAds(game);
        Host.await(() -> reported("DownloadingConfig/Result=Failure/Json=c"));
        last.onLocationConnected(); // the ads take up the configuration in force again
        Host.await(() -> ExternalAdsMethods.hasInterstitialInCache(IntersititialAdKind.Both.ordinal()));
        IntersitialAd.getInstnace().displayInterstitialAd(IntersititialAdKind.Both, "pause");
        // MillennialMedia comes from the NORTH_AMERICA rule, because the US rule is skipped for
        // lacking Providers.
        Host.await(() -> reported("DisplayAd/Result=Success/AdPlacement=pause/MediaType=Interstitial/AdProvider=MillennialMedia"));
    }

    /** The ads as the next start of the game brings them up, downloading the configuration. */
    static AdsLifeCycle startAds(Activity game) {
        AdsLifeCycle next = new AdsLifeCycleFactoryImpl().createLifeCycle(game);
        next.onCreate(null);
        next.onResume();
        return next;
    }

    /** Whether the ads reported the event to the remote logger (which hands it to analytics). */
    static boolean reported(String event) {
        // The loop runs over a copy, so hits added during it don't disturb the iteration.
        for (Map<String, String> hit : new ArrayList<>(GoogleAnalytics.getInstance(Host.app()).getHits())) {
            // The match is by substring, so a hit may carry further fields after the event.
            if (String.valueOf(hit.get("action")).contains("Ads_Management/" + event)) {
                return true;
            }
        }
        return false;
    }
}
