package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;

import com.dalrodex.ads.AdLogic;
import com.dalrodex.ads.AdsLifeCycleFactoryAbstract;
import com.dalrodex.ads.ExternalAdsMethods;
import com.dalrodex.api.ads.IntersitialAd;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.services.ServicesProvider;
import com.dalrodex.services.location.Location;
import com.facebook.unity.FBUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import server.StandInServer;

/** The device's location gives the ads their country, which is kept; a new country resets the ads, one without a continent too. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsLocationJobTest.DeviceGeocoder.class)
public class AdsLocationJobTest {

    @Test
    public void theAdsFollowTheDevicesCountry() throws Exception {
        // A previous start kept the ads configuration; this time the server can't be reached.
        ServicesProvider.instance.getStorageServices().setProperty("AdsConfigJson",
                Files.readAllBytes(StandInServer.DATA_DIR.resolve("ads/config")));
        StandInServer.failPath("/ads/config", 404);
        // The device reports France before the game starts.
        moveTo(48.85, 2.35, "FR");

        ActivityController<FBUnityPlayerActivity> game = Host.launch();
        // lastLocation is static; the wait ends on the first location the ads receive.
        Host.await(() -> AdLogic.lastLocation != null);
        assertEquals("FR", AdLogic.lastLocation.getmCountryCode());
        // FR maps to EUROPE in the continents table.
        assertEquals("EUROPE", AdLogic.lastLocation.getmContinentCode());
        Location kept = ServicesProvider.instance.getLocationServices().loadLocationFromPersistentStorage();
        assertEquals("FR", kept.getmCountryCode());
        // The kept location holds the exact coordinates, not only the country.
        assertEquals(48.85, kept.getmLatitude(), 0.0);

        // In the US; the location service calls back as it does on connecting.
        moveTo(40.71, -74.0, "US");
        // Calling onLocationConnected directly repeats what the location service does on
        // connecting.
        AdsLifeCycleFactoryAbstract.getLifeCycle(game.get()).onLocationConnected();
        Host.await(() -> "US".equals(AdLogic.lastLocation.getmCountryCode())
                && ExternalAdsMethods.hasInterstitialInCache(IntersititialAdKind.Overlay.ordinal()));
        int before = UnityPlayer.messages.size();
        IntersitialAd.getInstnace().displayInterstitialAd(IntersititialAdKind.Both, "menu");
        Host.pump();
        // The US entry puts Chartboost, the only overlay network, first; Europe's puts StartApp first.
        assertEquals("onInterstitialShown:Overlay",
                UnityPlayer.messages.get(before)[1] + ":" + UnityPlayer.messages.get(before)[2]);

        // In Juba, whose SS the continents table lacks: the "*" order, which puts AdMob first.
        moveTo(4.8594, 31.5713, "SS");
        AdsLifeCycleFactoryAbstract.getLifeCycle(game.get()).onLocationConnected();
        // SS has no continent, so the default "*" rule is selected, as the report states.
        Host.await(() -> AdsConfigJobTest.reported("Preloading/Result=Success/Json=standin-ads-config-1/UserLocation=SS/SelectedLocationType=Default/SelectedLocation=*")
                && ExternalAdsMethods.hasInterstitialInCache(IntersititialAdKind.Both.ordinal()));
        IntersitialAd.getInstnace().displayInterstitialAd(IntersititialAdKind.Both, "pause");
        Host.await(() -> AdsConfigJobTest.reported("DisplayAd/Result=Success/AdPlacement=pause/MediaType=Interstitial/AdProvider=AdMob"));

        // The next start has no fix: the kept place comes back with its country.
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Cleared, so the checks below see only what this start sets.
        AdLogic.lastLocation = null;
        AdsConfigJobTest.startAds(game.get()).onLocationConnected();
        Host.pump();
        assertEquals("SS", AdLogic.lastLocation.getmCountryCode());
        // The stored place has no continent because SS had none.
        assertNull(AdLogic.lastLocation.getmContinentCode());
    }

    /** The device is at the place: its last known location, and its geocoder's answer there. */
    private static void moveTo(double latitude, double longitude, String countryCode) {
        // The key is latitude and longitude joined by a comma as doubles print, for example
        // "48.85,2.35"; the geocoder must be asked with exactly these values.
        DeviceGeocoder.sCountries.put(latitude + "," + longitude, countryCode);
        android.location.Location location = new android.location.Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** The device's geocoder: it knows the country of the places the test moves the device to. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static, so the test and the shadow share one map; a ConcurrentHashMap allows reads from
         * any thread.
         */
        static final Map<String, String> sCountries = new ConcurrentHashMap<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            String country = sCountries.get(latitude + "," + longitude);
            if (country == null) {
                // An unknown place gets an empty list, not null.
                return Collections.emptyList();
            }
            // Only the country code and the requested coordinates are filled in.
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setCountryCode(country);
            return Collections.singletonList(address);
        }
    }
}
