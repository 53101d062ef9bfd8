/*
 * Launches the game, waits until an overlay interstitial is cached, then calls the game-facing ad
 * APIs and compares the UnityPlayer messages each call adds. mSeen counts the messages already
 * consumed, and newMessages returns only the ones after it, so each assertion sees just what the
 * preceding call and pump produced. Ads are then disabled, which blocks interstitials and videos,
 * including in a lifecycle built and created anew. After they are enabled again, a video
 * completes.
 */
package com.mirenix.dyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalrodex.ads.AdsLifeCycleFactoryImpl;
import com.dalrodex.ads.ExternalAdsMethods;
import com.dalrodex.api.ads.AdsDisplayingManager;
import com.dalrodex.api.ads.BannerAd;
import com.dalrodex.api.ads.BannerAlignment;
import com.dalrodex.api.ads.IntersitialAd;
import com.dalrodex.api.ads.IntersititialAdKind;
import com.dalrodex.api.ads.VideoAd;
import com.dalrodex.api.ads.VideoKind;
import com.google.android.gms.ads.AdView;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The game's ad calls show ads through the ad networks, and the outcome reaches the game. */
@RunWith(RobolectricTestRunner.class)
public class AdsApiJobTest {

    /**
     * Counts the UnityPlayer messages already checked. It is set after the launch wait, so
     * messages from start-up are ignored.
     */
    private int mSeen;

    @Test
    public void adsShowAndTheGameHearsHowTheyEnded() {
        Activity game = Host.launch().get();
        // Polls until an overlay interstitial is cached, so the display call below has one to
        // show.
        Host.await(() -> ExternalAdsMethods.hasInterstitialInCache(IntersititialAdKind.Overlay.ordinal()));
        mSeen = UnityPlayer.messages.size();

        IntersitialAd.getInstnace().displayInterstitialAd(IntersititialAdKind.Overlay, "menu");
        Host.pump();
        assertEquals(Arrays.asList("onInterstitialShown(Overlay)", "onInterstitialDisplayEnded(Skipped:Overlay)"),
                newMessages());
        VideoAd.displayVideoAd(VideoKind.Incentivised, "shop");
        Host.pump();
        assertEquals(Arrays.asList("onVideoDisplayEnded(Completed:Incentivised)"), newMessages());

        BannerAd.getInstnace().displayBannerAd(BannerAlignment.BottomRight, "menu");
        Host.pump();
        View banner = find(game.getWindow().getDecorView(), AdView.class);
        assertTrue(banner.isShown() && BannerAd.getInstnace().isBannerShown());
        // The alignment is carried by the banner's parent RelativeLayout: BottomRight appears as
        // BOTTOM | RIGHT gravity.
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, ((RelativeLayout) banner.getParent()).getGravity());
        BannerAd.getInstnace().hideBannerAd();
        Host.pump();
        assertFalse(banner.isShown() || BannerAd.getInstnace().isBannerShown());

        AdsDisplayingManager.disableAds();
        IntersitialAd.getInstnace().displayInterstitialAd(IntersititialAdKind.Overlay, "menu");
        Host.pump();
        assertEquals(Arrays.asList("onInterstitialDisplayEnded(Blocked:Overlay)"), newMessages());
        // The next start builds the ads anew; they read what this one kept.
        new AdsLifeCycleFactoryImpl().createLifeCycle(game).onCreate(null);
        VideoAd.displayVideoAd(VideoKind.NonIncentivised, "shop");
        Host.pump();
        assertEquals(Arrays.asList("onVideoDisplayEnded(Blocked:NonIncentivised)"), newMessages());

        AdsDisplayingManager.enableAds();
        VideoAd.displayVideoAd(VideoKind.NonIncentivised, "shop");
        Host.pump();
        assertEquals(Arrays.asList("onVideoDisplayEnded(Completed:NonIncentivised)"), newMessages());
    }

    /** The messages the game got since the last call, each as method(payload), all to DalrodexManager. */
    private List<String> newMessages() {
        List<String> messages = new ArrayList<>();
        // subList reads from mSeen up to the current end. After the loop, mSeen moves to that end,
        // so the next call starts fresh.
        for (String[] message : UnityPlayer.messages.subList(mSeen, UnityPlayer.messages.size())) {
            assertEquals("DalrodexManager", message[0]);
            messages.add(message[1] + "(" + message[2] + ")");
        }
        mSeen = UnityPlayer.messages.size();
        return messages;
    }

    /**
     * Depth-first search from view for the first view of the given type. It checks the view itself
     * before its children and returns null when nothing matches.
     */
    private static View find(View view, Class<? extends View> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
