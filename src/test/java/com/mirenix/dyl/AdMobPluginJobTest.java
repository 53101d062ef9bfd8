package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.mirenix.android.google.admob.AdMobBanner;
import com.mirenix.android.google.admob.AdMobInterstitial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The Unity AdMob plug-in, as a Unity script drives it, over the Play-services ads stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdMobPluginJobTest {

    @Test
    public void aBannerOnTheGamesScreenAndAnInterstitial() {
        Activity game = Host.launch().get();
        ViewGroup content = game.findViewById(android.R.id.content);

        AdMobBanner banner = new AdMobBanner(1, false, "standin-banner-unit");
        banner.loadBanner(1, 0, 0, 320, 50);
        Host.pump();
        banner.show();
        Host.pump();
        AdView ad = addedBanner(content);
        assertTrue(ad.isShown());
        banner.hide();
        Host.pump();
        assertFalse(ad.isShown());

        banner.show();
        banner.translate(0.5f, 0.25f);
        banner.resize(1f, 0.5f);
        Host.pump();
        AdView moved = addedBanner(content);
        RelativeLayout.LayoutParams at = (RelativeLayout.LayoutParams) moved.getLayoutParams();
        View screen = game.getWindow().getDecorView();
        assertEquals(screen.getWidth() / 2, at.leftMargin);
        assertEquals(screen.getHeight() / 4, at.bottomMargin);
        assertTrue(moved.isShown());
        banner.loadBanner(1, 0, 0, 320, 50); // a reload of the shown banner, which remove() must still take away
        Host.pump();
        banner.remove();
        Host.pump();
        assertNull(addedBanner(content));

        // An upper anchor puts the banner at the top of its area, 100 dp high: 50 dp above the bottom.
        AdMobBanner upper = new AdMobBanner(1, false, "standin-banner-unit");
        upper.setAnchor(3);
        upper.loadBanner(1, 0, 0, 320, 100);
        Host.pump();
        assertEquals(game.getResources().getDisplayMetrics().density * 50,
                ((RelativeLayout.LayoutParams) addedBanner(content).getLayoutParams()).bottomMargin, 1);

        new AdMobInterstitial("standin-interstitial-unit");
        Host.pump();
        assertEquals(Collections.singletonList("standin-interstitial-unit"), InterstitialAd.shown);
    }

    /** The one banner view in what was added to the content after the game's own view, or null. */
    private static AdView addedBanner(ViewGroup content) {
        AdView found = null;
        for (int i = 1; i < content.getChildCount(); i++) {
            ViewGroup added = (ViewGroup) content.getChildAt(i);
            for (int j = 0; j < added.getChildCount(); j++) {
                if (added.getChildAt(j) instanceof AdView) {
                    assertNull("one banner only", found);
                    found = (AdView) added.getChildAt(j);
                }
            }
        }
        return found;
    }
}
