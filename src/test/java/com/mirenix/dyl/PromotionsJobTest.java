/*
 * Starts the SDK with promotion settings pointed at the local server, fires the sync alarm and
 * waits for the promotions repository update. It then checks that only the campaign for a game not
 * installed remains, with only the 320-wide banner downloaded, byte for byte. Finally it opens
 * PromotionActivity on a page URL and tests how the page's WebViewClient handles the notification
 * toggles, an ordinary link, a market link and a store scheme that no app handles.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import norrolio.common.DalrodexSdk;
import norrolio.common.services.notifications.GameNotificationsManager;
import norrolio.common.services.notifications.PromotionActivity;
import norrolio.common.services.promotions.Banner;
import norrolio.common.services.promotions.Campaign;
import norrolio.common.services.promotions.PromotionsService;
import norrolio.common.services.sync.impl.SyncIntentService;
import server.StandInServer;

/**
 * A game whose settings enable promotions gets the campaigns of games it lacks, with the
 * banners it picks; the promotion page acts on its special links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PromotionsJobTest {

    @Test
    public void campaignsAndBannersArriveAndThePageActsOnItsLinks() throws Exception {
        StandInServer.start();
        Application app = Host.app();
        Host.sign(app);
        DalrodexSdk.Settings settings = new DalrodexSdk.Settings();
        settings.maxRandomDelaySec = 60;
        settings.maxMinutesFromLastLaunch = 60 * 24 * 7;
        settings.gameNotificationsDownloadUri = "http://127.0.0.1:18089/console/notifications";
        settings.promotionsEnabled = true;
        settings.promotionsSyncUrl = "http://127.0.0.1:18089/console/promotions/campaigns";
        settings.promotionsMaxBannerSizeBytes = 100000;
        // The callback receives the campaign index and the full list and returns the banners to
        // download. Keeping width 320 drops the 728x90 banner, which the later check on its
        // request confirms was never fetched.
        settings.promotionsBannersCallback = (index, campaigns) -> {
            List<Banner> banners = new ArrayList<Banner>(campaigns.get(index).banners);
            banners.removeIf(banner -> banner.width != 320); // the game shows 320x50 banners
            return new ArrayList<Banner>(banners);
        };
        DalrodexSdk.getLifecycleListener().onApplicationStart(app, settings);
        DalrodexSdk.getLifecycleListener().onGameStart();
        // The sync alarm is awaited and then sent by hand, so the sync runs without waiting out
        // its schedule.
        Host.await(() -> Host.alarmFor(SyncIntentService.class, null) != null);
        Host.alarmFor(SyncIntentService.class, null).send();
        Host.await(PromotionsService::isRepositoryUpdateDone, 60000);

        assertEquals(PromotionsService.LOAD_CAMPAIGNS_RESULT_OK, PromotionsService.loadCampaignsList(false));
        List<Campaign> campaigns = PromotionsService.getCampaignsList();
        assertEquals(1, campaigns.size()); // the game's own campaign is left out: it is installed
        assertEquals("com.norrolio.wordlyquest", campaigns.get(0).packageName);
        assertEquals(1, campaigns.get(0).banners.size());
        // The saved file in the app's files dir must equal the server's data file byte for byte,
        // so the banner is stored unaltered.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/console/promotions/banners/wordlyquest_320x50.png")),
                Files.readAllBytes(new File(app.getFilesDir(), campaigns.get(0).banners.get(0).fileName).toPath()));
        assertFalse(Requests.has("GET", "/console/promotions/banners/wordlyquest_728x90"));

        String pageUrl = "http://127.0.0.1:18089/console/promotions/page";
        PromotionActivity page = Robolectric.buildActivity(PromotionActivity.class,
                DalrodexSdk.getCatalogService().getPromotionPageIntent(pageUrl)).setup().get();
        // The WebView is reached as the first child of the first child of the content view, so
        // this breaks if the page's view nesting changes.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(pageUrl, shadowOf(web).getLastLoadedUrl());
        WebViewClient links = shadowOf(web).getWebViewClient();
        GameNotificationsManager notifications = DalrodexSdk.getNotificationsManager();
        // These two hosts are consumed (true) instead of loaded, and each flips the notifications
        // manager's enabled flag.
        assertTrue(links.shouldOverrideUrlLoading(web, "http://www.disablenotifications.com/"));
        assertFalse(notifications.getNotificationsEnabled());
        assertTrue(links.shouldOverrideUrlLoading(web, "http://www.enablenotifications.com/"));
        assertTrue(notifications.getNotificationsEnabled());
        // An ordinary URL is not overridden, so the WebView loads it and the page stays open.
        assertFalse(links.shouldOverrideUrlLoading(web, "http://127.0.0.1:18089/console/welcome"));
        assertFalse(page.isFinishing());
        // A market link is consumed. It starts an ACTION_VIEW with the referrer added to the data
        // and finishes the page.
        assertTrue(links.shouldOverrideUrlLoading(web, "market://details?id=com.norrolio.wordlyquest"));
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertTrue(market.getDataString(), market.getDataString().contains("id=com.norrolio.wordlyquest&referrer=utm_source%3Ddyl_notification_prom"));
        assertTrue(page.isFinishing());
        // A store link that no app on the device opens is handled without crashing the page.
        shadowOf(app).checkActivities(true);
        assertTrue(links.shouldOverrideUrlLoading(web, "amzn://apps/android?p=com.norrolio.wordlyquest"));
    }
}
