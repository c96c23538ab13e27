/*
 * Exercises FacebookAdManager under Robolectric, steering the StandInAd class through
 * failNextLoads and closeNextVideoEarly. Each test builds a fresh AdsTestSupport from an inline
 * config string, drives the manager with load and show calls, and calls idle() so queued callbacks
 * run before it asserts. Results come from three places: the listener events in s.events, the
 * logged entries in s.logged (counted per type and placement by requests), and the views or
 * activities the manager hands out.
 */
package com.welvelio.adsplugin.ads;

import static com.welvelio.adsplugin.ads.AdsTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.AdView;
import com.facebook.ads.StandInAd;
import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.activity.FacebookAdActivity;
import com.welvelio.adsplugin.ads.activity.LoadingActivity;
import com.welvelio.adsplugin.ads.listener.RewardedListener;
import com.welvelio.adsplugin.views.AdContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookAdManagerTest {
    /**
     * Replaced by every call to manager(...), so requests and the other helpers read the support
     * object of the most recent manager only.
     */
    private AdsTestSupport s;

    /**
     * Each call builds a new support object from the config text, so every manager starts from
     * that config alone, and attaches its listener so manager callbacks are recorded in s.events.
     */
    private FacebookAdManager manager(String config) {
        s = new AdsTestSupport(config);
        FacebookAdManager manager = new FacebookAdManager(s.app);
        manager.setStateListener(s.listener);
        return manager;
    }

    /**
     * Counts the logged request entries for one ad type and placement id, so requests("FB_FULL",
     * "p1") matches entries built from FB_FULL and p1; the tests read this as the number of loads
     * started for that placement.
     */
    private long requests(String type, String id) {
        return s.count(s.logged, "ADSDK_广告位_请求|" + type + "|" + id);
    }

    /**
     * Pops the next intent the application started, or returns null once none is left.
     */
    private Intent nextActivity() {
        return shadowOf(s.app).getNextStartedActivity();
    }

    @Test
    public void interstitialRotationFollowsTheRoundRules() {
        // One interstitial may be held at a time, one failed round is allowed before loading
        // stops, and a new round may start without delay.
        FacebookAdManager m = manager("{fullPositions:[{ids:[p1,p2]}],adControl:{maxFullLoaded:1,maxFailedRounds:1,roundIntervalSeconds:0}}");
        m.setFullEnabled(true);
        // The next two loads fail with code 2000, so p1 and p2 both fail in this first round.
        StandInAd.failNextLoads(2, 2000);
        m.loadFull();
        // This second call comes while p1 is still pending and starts no request; as the asserts
        // show, p2 is requested only after idle() delivers p1's failure.
        m.loadFull();
        assertEquals(1, requests("FB_FULL", "p1"));
        assertEquals(0, requests("FB_FULL", "p2"));
        idle();
        assertEquals(1, requests("FB_FULL", "p2"));
        assertEquals(Arrays.asList("failed FacebookFull 0 Error 2000", "failed FacebookFull 0 Error 2000"), s.events);

        // The failed round has used up maxFailedRounds of 1, so this call does not request p1
        // again.
        m.loadFull();
        assertEquals(1, requests("FB_FULL", "p1"));
        // Clearing the fail counts lets the next round start at p1; its third load is not made to
        // fail, so p1 fills the single allowed slot and isAdLimitReached turns true.
        m.resetFailCounts();
        m.loadFull();
        idle();
        assertEquals(2, requests("FB_FULL", "p1"));
        assertTrue(m.isAdLimitReached(AdType.FacebookFull));
        // With the limit reached this call requests nothing, and both counts stay unchanged.
        m.loadFull();
        assertEquals(2, requests("FB_FULL", "p1"));
        assertEquals(1, requests("FB_FULL", "p2"));
    }

    @Test
    public void aSilentRequestTimesOutAndAFinishedRoundWaits() {
        // A timeout of zero lets a pending request be given up at once, and a 60 second round
        // interval holds back the next round.
        FacebookAdManager m = manager("{fullPositions:[{ids:[p1,p2]}],adControl:{requestTimeoutSeconds:0,roundIntervalSeconds:60}}");
        m.setFullEnabled(true);
        m.loadFull();
        // This second call already treats p1 as timed out and moves on to p2 before any callback
        // has run.
        m.loadFull();
        assertEquals(1, requests("FB_FULL", "p2"));
        StandInAd.failNextLoads(2, 2000);
        idle();
        // Both loads of the round failed, so the round is over; this call falls inside the 60
        // second interval, and p1 is not requested again.
        m.loadFull();
        assertEquals(1, requests("FB_FULL", "p1"));
    }

    @Test
    public void noFillStartsACooldownForThatPlacementOnly() {
        FacebookAdManager m = manager("{fullPositions:[{ids:[p1,p2]}],adControl:{maxFullLoaded:2,roundIntervalSeconds:0}}");
        m.setFullEnabled(true);
        // Error 1002 on p1 puts only p1 on cooldown: the next load skips it, and slot 1 (p2) of
        // position 0 stays open.
        StandInAd.failNextLoads(1, 1002);
        m.loadFull();
        idle();
        m.loadFull();
        assertEquals(1, requests("FB_FULL", "p1"));
        assertTrue(m.isFullSlotAvailable(0, 1));

        m = manager("{fullPositions:[{ids:[p1,p2]}],adControl:{maxFullLoaded:2,roundIntervalSeconds:0}}");
        m.setFullEnabled(true);
        // The same steps with error 2000 start no cooldown, so the second load asks for p1 again.
        StandInAd.failNextLoads(1, 2000);
        m.loadFull();
        idle();
        m.loadFull();
        assertEquals(2, requests("FB_FULL", "p1"));
    }

    @Test
    public void interstitialShowsWithItsPlacementAndIsRequestedAgain() {
        // Two positions with one placement each, p2 blacklisted; up to two interstitials may be
        // held, so both positions load.
        FacebookAdManager m = manager("{fullPositions:[{ids:[p1]},{ids:[p2]}],blackList:[p2],adControl:{maxFullLoaded:2}}");
        m.setFullEnabled(true);
        m.loadFull();
        idle();
        m.loadFull();
        idle();
        assertTrue(m.isFullPositionReady(1));
        // Position 1 is ready but holds the blacklisted p2, so showing it by position must not
        // open it.
        m.showFullByPosition(1, "menu");
        idle();
        assertFalse(s.events.contains("open FacebookFull 1 menu"));

        // By placement the manager shows position 0: the open event comes before the close event,
        // the show is logged with the placement name, and p1 is requested a second time.
        m.showFullByPlacement("menu");
        idle();
        assertTrue(s.events.indexOf("open FacebookFull 0 menu") < s.events.indexOf("closed FacebookFull 0"));
        assertTrue(s.logged.contains("ADSDK_广告位_FULL|显示_menu|p1"));
        assertEquals(2, requests("FB_FULL", "p1"));
    }

    @Test
    public void aByIdRequestOnASlotTheRoundLoadedEndsItsForcedState() {
        FacebookAdManager m = manager("{fullPositions:[{ids:[p1]}]}");
        m.setFullEnabled(true);
        m.loadFull();
        idle();
        m.setFullEnabled(false);
        m.showFullByPlacement("menu");
        idle();
        m.loadFullById("p1");
        idle();
        m.showFullByPlacement("menu");
        idle();
        m.loadFullById("p1");
        // Three p1 requests are expected across the round load and the two loadFullById calls
        // around the shows.
        assertEquals(3, requests("FB_FULL", "p1"));
    }

    @Test
    public void loadingPageModeShowsTheInterstitialWhenTheLoadingScreenEnds() {
        // Config for loading-page mode with a 100 ms loading duration; init with the terms config
        // starts loads that idle() then completes.
        s = new AdsTestSupport("{fullPositions:[{ids:[p1]}],unitMetrics:[{adUnitId:p1,score:1,metricValue:5}],"
                + "adControl:{metricThreshold:1,loadingPageMode:1},loadingSettings:{loadingDuration:100}}");
        s.helper.init(s.helper.getTermConfig());
        idle();
        boolean[] result = new boolean[2];
        // The callback records that it ran and the success flag it got; it must not run until the
        // loading screen is done.
        s.helper.showFullAd("win", ok -> { result[0] = true; result[1] = ok; });
        Intent intent = nextActivity();
        assertEquals(LoadingActivity.class.getName(), intent.getComponent().getClassName());
        // The manager leaves a listener on the helper for the loading screen to fire when it ends.
        assertNotNull(s.helper.getFacebookLoadingListener());

        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class, intent).setup();
        assertTrue(LoadingActivity.isShowing(s.app));
        assertFalse(result[0]);
        // Advancing the main looper 1200 ms runs out the loading screen, which finishes, clears
        // the listener and lets the interstitial report success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertTrue(loading.get().isFinishing());
        assertNull(s.helper.getFacebookLoadingListener());
        assertTrue(result[0] && result[1]);
        // isShowing turns false once the activity is destroyed.
        loading.destroy();
        assertFalse(LoadingActivity.isShowing(s.app));
    }

    @Test
    public void bannerIsHandedOutAndReloadedAfterItsImpression() {
        // A refresh delay of zero lets the banner be requested again right after its impression.
        FacebookAdManager m = manager("{bannerPositions:[{ids:[b1]}],adControl:{bannerRefreshDelaySeconds:0}}");
        m.setBannerEnabled(true);
        m.loadBanner();
        idle();
        View banner = m.getBannerView();
        assertTrue(banner instanceof AdView);
        // Position 0, index 0 hands out the same view as the no-argument getter.
        assertSame(banner, m.getBannerView(0, 0));
        assertEquals("b1", s.helper.getCurrentBannerId());
        assertTrue(s.logged.contains("ADSDK_广告位|替换Banner|b1=>b1"));
        // Attaching the banner to a live activity window lets the impression fire on idle(), which
        // gives the open event and the second b1 request.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(banner);
        idle();
        assertTrue(s.events.contains("open FacebookBanner 0"));
        assertEquals(2, requests("FB_BANNER", "b1"));
    }

    @Test
    public void nativeViewIsBoundReusedAndRefusedOnceClicked() {
        // One reuse of a shown native ad is allowed, with no delay before switching ids.
        FacebookAdManager m = manager("{nativePositions:[{ids:[n1]}],adControl:{clickableViewsMode:1,nativeReusedCount:1,nativeIdSwitchTime:0}}");
        m.setNativeEnabled(true);
        m.loadNative();
        idle();
        AdContainerView view = m.getNativeView(0, 0, 250, NativeStyle.StyleNull, false, "home");
        assertEquals("n1", view.getNativeId());
        assertEquals("Ad n1", ((TextView) view.findViewById(R.id.ads_plugin_native_ad_title)).getText().toString());
        assertEquals("Body of ad n1", ((TextView) view.findViewById(R.id.ads_plugin_native_ad_body)).getText().toString());
        assertTrue(s.logged.contains("ADSDK_广告位|使用次数_1|n1"));
        // Before its impression, repeated requests return the same bound view.
        assertSame(view, m.getNativeView(0, 0, 250, NativeStyle.StyleNull, false, "home"));

        m.setNativeEnabled(false); // keeps the reload after the impression from replacing the ad
        idle();
        assertTrue(s.events.contains("open FacebookNative 0"));
        // After the impression no fresh view is handed out, but getReusedNativeView can still bind
        // the shown ad again with Style2.
        assertNull(m.getNativeView(0, 0, 250, NativeStyle.StyleNull, false, "home"));
        AdContainerView reused = m.getReusedNativeView(0, 0, 80, NativeStyle.Style2, "home");
        reused.findViewById(R.id.ads_plugin_native_ad_call_to_action).performClick();
        assertTrue(s.events.contains("click FacebookNative 0"));
        // Once clicked, the reused ad is refused, so a second reuse returns null.
        assertNull(m.getReusedNativeView(0, 0, 80, NativeStyle.Style2, "home"));
    }

    @Test
    public void nativeBannerViewsAreBoundAt50() {
        // Two kinds of native banner, each with its own position list, loaded side by side.
        FacebookAdManager m = manager("{nativeBannerPositions:[{ids:[nb1]}],nativeBannerAdPositions:[{ids:[nba1]}]}");
        m.setNativeBannerEnabled(true);
        m.loadNativeBanner();
        m.loadNativeBannerAd();
        idle();
        AdContainerView banner = m.getNativeBannerView(0, 0);
        assertEquals("Ad nb1", ((TextView) banner.findViewById(R.id.ads_plugin_native_ad_title)).getText().toString());
        // Handing out the native banner makes nb1 the current banner id; taking the native banner
        // ad next logs the switch from nb1 to nba1.
        assertEquals("nb1", s.helper.getCurrentBannerId());
        AdContainerView bannerAd = m.getNativeBannerAdView(0, 0);
        assertEquals("Ad nba1", ((TextView) bannerAd.findViewById(R.id.ads_plugin_native_ad_title)).getText().toString());
        assertTrue(s.logged.contains("ADSDK_广告位|替换Banner|nb1=>nba1"));
        idle();
        assertTrue(s.events.contains("open FacebookNativeBanner 0"));
    }

    @Test
    public void nativeFullScreenOpensFacebookAdActivityWhichCloses() {
        // Native full-screen and plain native placements both load, so showNativeFullByPlacement
        // and showNativeActivity each have an ad.
        FacebookAdManager m = manager("{nativeFullPositions:[{ids:[nf1]}],nativePositions:[{ids:[n1]}]}");
        m.setNativeFullEnabled(true);
        m.setNativeEnabled(true);
        m.loadNativeFull();
        m.loadNative();
        idle();
        m.showNativeFullByPlacement("level");
        Intent intent = nextActivity();
        assertEquals(FacebookAdActivity.class.getName(), intent.getComponent().getClassName());
        // FacebookAdActivity reads the ad to show from its static placementId field, which is set
        // before the activity starts.
        assertEquals("nf1", FacebookAdActivity.placementId);
        ActivityController<FacebookAdActivity> screen = Robolectric.buildActivity(FacebookAdActivity.class, intent).setup();
        assertEquals("Ad nf1", ((TextView) screen.get().findViewById(R.id.ads_plugin_native_ad_title)).getText().toString());
        idle();
        assertTrue(s.logged.contains("ADSDK_广告位_显示|FB_FULL|nf1"));
        // Pressing the close control finishes the screen; this helper is shared with the AdMob
        // tests.
        AdMobAdManagerTest.clickClose(screen.get());
        assertTrue(screen.get().isFinishing());

        // showNativeActivity puts the plain native ad n1 into the same activity and uses it up, so
        // isNativeReady turns false.
        m.showNativeActivity();
        assertEquals("n1", FacebookAdActivity.placementId);
        assertFalse(m.isNativeReady());
    }

    @Test
    public void rewardedVideoRewardsOrCancelsThenReloads() {
        // Each callback appends one word, so the order and count of callbacks can be checked in
        // one string.
        FacebookAdManager m = manager("{videoPositions:[{ids:[v1]}]}");
        StringBuilder rewards = new StringBuilder();
        m.setRewardListener(new RewardedListener() {
            public void onReward() { rewards.append("reward "); }
            public void onRewardCancel() { rewards.append("cancel "); }
        });
        m.setVideoEnabled(true);
        m.loadVideo();
        idle();
        m.showVideoByPlacement("bonus");
        idle();
        assertEquals("reward ", rewards.toString());
        // The shown video was replaced by a reload, so another one is ready.
        assertTrue(m.isVideoAnyReady());
        // The next video closes before its reward, which must produce onRewardCancel instead.
        StandInAd.closeNextVideoEarly();
        m.showVideoByPosition(0, "bonus");
        idle();
        assertEquals("reward cancel ", rewards.toString());
        // One initial load plus one reload after each of the two shows.
        assertEquals(3, requests("FB_VIDEO", "v1"));
    }

    @Test
    public void refreshSlotsRebuildsFromTheNewConfigAndKeepsLoadedAds() {
        // Two placements share one position and both may hold an ad, so two loads fill both.
        FacebookAdManager m = manager("{fullPositions:[{ids:[p1,p0]}],adControl:{maxFullLoaded:2}}");
        m.setFullEnabled(true);
        m.loadFull();
        idle();
        m.loadFull();
        idle();
        assertEquals(2, m.countFullReady(0));
        // Writes the new config where the helper reads it; reloadConfig picks it up and
        // refreshSlots rebuilds the slots from it.
        s.app.getSharedPreferences("ourdefault_game_config", 0).edit()
                .putString("ad_config", "{fullPositions:[{ids:[p2]}],adControl:{maxFullLoaded:2}}").commit();
        s.helper.reloadConfig();
        m.refreshSlots();
        // The loaded p1 stays in front; p0 is absent from the new config and is dropped with its
        // ad, which leaves one ready ad and p2 as the next placement to request.
        assertEquals(Arrays.asList("p1", "p2"), Arrays.asList(m.getFullAdInfoList().stream().map(a -> a.adUnitId).toArray()));
        assertTrue(m.isFullSlotAvailable(0, 0));
        assertEquals(1, m.countFullReady(0));
        m.loadFull();
        assertEquals(1, requests("FB_FULL", "p2"));
    }
}
