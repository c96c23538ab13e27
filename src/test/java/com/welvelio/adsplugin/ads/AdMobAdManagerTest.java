/*
 * Robolectric tests for AdMobAdManager, each starting from a lenient JSON config stored through
 * AdsTestSupport. The manager reports to the support's listener, whose events read like "request
 * AdMobFull f1", and its analytics land in the support's logged list. Tests compare those lists
 * after running the main looper, which delivers load results. MobileAds.failNextLoads and
 * closeNextVideoEarly are called before a load to make it fail or close early. Activities that the
 * manager starts are read from the application shadow.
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
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.activity.AdmobAdActivity;
import com.welvelio.adsplugin.ads.activity.LoadingActivity;
import com.welvelio.adsplugin.ads.listener.RewardedListener;
import com.welvelio.adsplugin.views.AdContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdMobAdManagerTest {
    private AdsTestSupport s;

    /**
     * Each call replaces s, so later assertions see only the newest manager's events.
     */
    private AdMobAdManager manager(String config) {
        s = new AdsTestSupport(config);
        AdMobAdManager manager = new AdMobAdManager(s.app);
        manager.setAdStateListener(s.listener);
        return manager;
    }

    private Intent nextActivity() {
        return shadowOf(s.app).getNextStartedActivity();
    }

    @Test
    public void interstitialRotationFollowsTheRoundRules() {
        // The config allows at most one loaded ad and one failed round, with no wait between
        // rounds.
        AdMobAdManager m = manager("{fullGroups:[{ids:[f1,f2]}],adControl:{maxFullLoaded:1,maxFailedRounds:1,roundIntervalSeconds:0}}");
        m.setFullEnabled(true);
        MobileAds.failNextLoads(2, 3);
        m.loadFull();
        // The second loadFull sends nothing while f1's request is still unanswered.
        m.loadFull();
        assertEquals(Arrays.asList("request AdMobFull f1"), s.events);
        idle();
        // Each failure is reported twice, once by position 0 and once by id, and then the next id
        // f2 is requested; when f2 fails too, the round is over.
        assertEquals(Arrays.asList("request AdMobFull f1", "failed AdMobFull 0 ERROR_CODE_NO_FILL", "failed AdMobFull f1 ERROR_CODE_NO_FILL",
                "request AdMobFull f2", "failed AdMobFull 0 ERROR_CODE_NO_FILL", "failed AdMobFull f2 ERROR_CODE_NO_FILL"), s.events);

        s.events.clear();
        // With the one allowed failed round used up, loadFull requests nothing until
        // resetRetryCounters is called.
        m.loadFull();
        assertTrue(s.events.isEmpty());
        m.resetRetryCounters();
        m.loadFull();
        idle();
        assertEquals(Arrays.asList("request AdMobFull f1", "loaded AdMobFull 0"), s.events);
        // One loaded ad meets maxFullLoaded 1, so a further loadFull adds no events.
        assertTrue(m.isAdLimitReached(AdType.AdMobFull));
        assertTrue(m.hasFullReady());
        m.loadFull();
        assertEquals(2, s.events.size());
    }

    @Test
    public void aFinishedRoundWaitsForTheIntervalAndASilentRequestTimesOut() {
        AdMobAdManager m = manager("{fullGroups:[{ids:[f1]}],adControl:{roundIntervalSeconds:60}}");
        m.setFullEnabled(true);
        MobileAds.failNextLoads(1, 2);
        m.loadFull();
        idle();
        // After the round fails, the 60-second interval blocks this call, so f1 is requested only
        // once.
        m.loadFull();
        assertEquals(1, s.count(s.events, "request AdMobFull f1"));

        // A zero timeout treats f1's unanswered request as expired, so the next loadFull moves on
        // to f2.
        m = manager("{fullGroups:[{ids:[f1,f2]}],adControl:{requestTimeoutSeconds:0}}");
        m.setFullEnabled(true);
        m.loadFull();
        m.loadFull();
        assertEquals(Arrays.asList("request AdMobFull f1", "request AdMobFull f2"), s.events);
    }

    @Test
    public void interstitialShowsWithItsPlacementAndIsRequestedAgain() {
        AdMobAdManager m = manager("{fullGroups:[{ids:[f1]}],loadingConfig:{mode:1,placements:[win]}}");
        m.setFullEnabled(true);
        m.loadFull();
        idle();
        // menu is not listed under loadingConfig placements, so no LoadingActivity starts and the
        // ad opens directly.
        m.showFirstFull("menu");
        assertNull(nextActivity());
        idle();
        assertTrue(s.events.containsAll(Arrays.asList("open AdMobFull 0 menu", "closed AdMobFull 0")));
        assertTrue(s.events.indexOf("open AdMobFull 0 menu") < s.events.indexOf("closed AdMobFull 0"));
        // Closing the ad triggers a second request for f1.
        assertEquals(2, s.count(s.events, "request AdMobFull f1"));
        // The analytics line joins category, action and label with bars, and the label ends with
        // the unit id.
        assertTrue(s.logged.contains("ADSDK_广告位_FULL|显示_menu|f1"));

        idle();
        // win is listed, so LoadingActivity is started first and the ad opens only after the
        // looper runs.
        m.showFullAtPosition(0, "win");
        assertEquals(LoadingActivity.class.getName(), nextActivity().getComponent().getClassName());
        idle();
        assertTrue(s.events.contains("open AdMobFull 0 win"));
    }

    @Test
    public void aBlacklistedInterstitialIsNeverShown() {
        // An id on blackList never counts as ready, and neither show call opens it.
        AdMobAdManager m = manager("{fullGroups:[{ids:[f1]}],blackList:[f1]}");
        m.setFullEnabled(true);
        m.loadFull();
        idle();
        assertFalse(m.hasFullReady());
        m.showFirstFull("menu");
        m.showFullAtIndex(0, 0, "menu");
        idle();
        assertFalse(s.events.contains("open AdMobFull 0 menu"));
    }

    @Test
    public void bannerIsHandedOutOnceAndReloadedAfterTheRefreshDelay() {
        AdMobAdManager m = manager("{bannerGroups:[{ids:[b1]}],adControl:{bannerRefreshDelaySeconds:0}}");
        m.setBannerEnabled(true);
        // A current banner id is set beforehand so that the swap is logged as old=>b1.
        s.helper.setCurrentBannerId("old");
        m.loadBanner();
        idle();
        // getBannerView hands the loaded view out once; the next call returns null.
        View banner = m.getBannerView();
        assertTrue(banner instanceof AdView);
        assertNull(m.getBannerView());
        assertEquals("b1", s.helper.getCurrentBannerId());
        assertTrue(s.logged.contains("ADSDK_广告位|替换Banner|old=>b1"));
        // With a zero refresh delay, the next looper pass requests b1 again.
        idle();
        assertEquals(2, s.count(s.events, "request AdMobBanner b1"));
        idle();
        // Once the reload has completed, the same AdView instance is returned for group 0, index
        // 0.
        assertSame(banner, m.getBannerViewAt(0, 0));
    }

    @Test
    public void nativeViewIsBoundReusedAndRefusedOnceClicked() {
        AdMobAdManager m = manager("{nativeGroups:[{ids:[n1]}],adControl:{nativeReusedCount:1,nativeIdSwitchTime:0}}");
        m.setNativeEnabled(true);
        m.loadNative();
        idle();
        assertTrue(m.isNativeReadyAt(0, 0, false));
        // Binding fills the title and call-to-action from the loaded ad and logs a use count of 1.
        AdContainerView view = m.getNativeAdView(0, 0, 250, NativeStyle.StyleNull, false, "home");
        assertEquals("n1", view.getNativeId());
        TextView title = view.findViewById(R.id.ads_plugin_native_ad_title);
        assertEquals("Ad n1", title.getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.ads_plugin_native_ad_call_to_action)).getText().toString());
        assertTrue(s.logged.contains("ADSDK_广告位|使用次数_1|n1"));
        // Asking again with the same arguments returns the same view instead of binding a new one.
        assertSame(view, m.getNativeAdView(0, 0, 250, NativeStyle.StyleNull, false, "home"));

        m.setNativeEnabled(false); // keeps the reload after the impression from replacing the ad
        idle();
        assertTrue(s.events.contains("open AdMobNativeAN 0"));
        // After its impression the ad is no longer offered as a fresh view, but
        // getReusedTopNativeAdView still returns one.
        assertNull(m.getNativeAdView(0, 0, 250, NativeStyle.StyleNull, false, "home"));
        assertNotNull(m.getReusedTopNativeAdView(0, 0, 80, NativeStyle.Style1, "home"));

        // Clicking the bound title reports a click, after which reuse is refused as well.
        title.performClick();
        assertTrue(s.events.contains("click AdMobNativeAN 0"));
        assertNull(m.getReusedTopNativeAdView(0, 0, 80, NativeStyle.Style1, "home"));
    }

    @Test
    public void nativeBannerIsBoundAt50AndUsedUpByItsImpression() {
        AdMobAdManager m = manager("{nativeBannerGroups:[{ids:[nb1]}],adControl:{maxBannerLoaded:1}}");
        m.setNativeBannerEnabled(true);
        m.loadNativeBanner();
        idle();
        assertTrue(m.isNativeBannerReadyAt(0, 0));
        // Taking the view sets the helper's current banner id, and after the impression a second
        // request for nb1 follows.
        View view = m.takeNativeBannerView();
        assertEquals("nb1", s.helper.getCurrentBannerId());
        assertEquals("Ad nb1", ((TextView) view.findViewById(R.id.ads_plugin_native_ad_title)).getText().toString());
        idle();
        assertTrue(s.events.contains("open AdMobNativeBanner 0"));
        assertEquals(2, s.count(s.events, "request AdMobNativeBanner nb1"));
    }

    @Test
    public void nativeFullScreenOpensAdmobAdActivityWhichCloses() {
        AdMobAdManager m = manager("{nativeFullGroups:[{ids:[nf1]}],nativeGroups:[{ids:[n1]}]}");
        m.setNativeFullEnabled(true);
        m.setNativeEnabled(true);
        m.loadNativeFull();
        m.loadNative();
        idle();
        assertTrue(m.isNativeFullReady());
        m.showFirstNativeFull("level");
        Intent intent = nextActivity();
        assertEquals(AdmobAdActivity.class.getName(), intent.getComponent().getClassName());
        // The activity's unit id is read from its static adUnitId field.
        assertEquals("nf1", AdmobAdActivity.adUnitId);
        ActivityController<AdmobAdActivity> screen = Robolectric.buildActivity(AdmobAdActivity.class, intent).setup();
        TextView title = screen.get().findViewById(R.id.ads_plugin_native_ad_title);
        assertEquals("Ad nf1", title.getText().toString());
        idle();
        assertTrue(s.events.contains("open AdMobNativeFull 0 level"));
        clickClose(screen.get());
        assertTrue(screen.get().isFinishing());
        idle();
        // After the close, a second show opens the same unit again, so two open events are
        // counted.
        m.showFirstNativeFull("level");
        Robolectric.buildActivity(AdmobAdActivity.class, nextActivity()).setup();
        idle();
        assertEquals(2, s.count(s.events, "open AdMobNativeFull 0 level"));

        // launchNativeAd uses the native unit n1 and consumes it, so that unit is no longer ready.
        m.launchNativeAd();
        assertEquals("n1", AdmobAdActivity.adUnitId);
        assertFalse(m.isNativeReadyAt(0, 0, false));
    }

    /**
     * Relies on the layout placing the close control as the last child of the first view under
     * android.R.id.content; a different layout would click another view.
     */
    static void clickClose(Activity activity) {
        android.view.ViewGroup root = activity.findViewById(android.R.id.content);
        android.view.ViewGroup frame = (android.view.ViewGroup) root.getChildAt(0);
        frame.getChildAt(frame.getChildCount() - 1).performClick();
    }

    @Test
    public void rewardedVideoRewardsOrCancelsThenReloads() {
        AdMobAdManager m = manager("{videoGroups:[{ids:[v1]}]}");
        // Records reward and cancel callbacks in the order they arrive.
        StringBuilder rewards = new StringBuilder();
        m.setRewardedListener(new RewardedListener() {
            public void onReward() { rewards.append("reward "); }
            public void onRewardCancel() { rewards.append("cancel "); }
        });
        m.setVideoEnabled(true);
        m.loadVideo();
        idle();
        assertTrue(m.isVideoReady());
        m.showVideo("bonus");
        // Showing consumes the loaded video at once; a new one is ready only after later looper
        // passes.
        assertFalse(m.isVideoReady());
        idle();
        assertEquals("reward ", rewards.toString());
        assertTrue(s.events.contains("open AdMobVideo 0 bonus"));
        idle();
        assertTrue(m.isVideoReady());
        // A video that closes early calls onRewardCancel instead of onReward.
        MobileAds.closeNextVideoEarly();
        m.showVideoAtPosition(0, "bonus");
        idle();
        assertEquals("reward cancel ", rewards.toString());
    }

    @Test
    public void openAdShowsAndIsRequestedAgainAfterDismissal() {
        AdMobAdManager m = manager("{openAdGroups:[{ids:[o1]}]}");
        m.setOpenAdEnabled(true);
        m.loadOpenAd();
        idle();
        assertTrue(m.isOpenAdReady());
        // The open ad needs an Activity to show on, so a plain one is built for it.
        m.showOpenAd(Robolectric.buildActivity(Activity.class).setup().get(), "start");
        idle();
        assertTrue(s.events.containsAll(Arrays.asList("open AdMobOpenAd 0 start", "closed AdMobOpenAd 0")));
        // Dismissal triggers a second request for o1.
        assertEquals(2, s.count(s.events, "request AdMobOpenAd o1"));
        idle();
        assertTrue(m.isOpenAdReady());
    }

    @Test
    public void refreshAdListsRebuildsFromTheNewConfigAndKeepsLoadedAds() {
        AdMobAdManager m = manager("{fullGroups:[{ids:[f1]}],nativeFullGroups:[{ids:[nf1,nf2]}],adControl:{maxFullLoaded:2}}");
        m.setFullEnabled(true);
        m.setNativeFullEnabled(true);
        m.loadFull();
        m.loadNativeFull();
        idle();
        m.loadNativeFull();
        idle();
        s.app.getSharedPreferences("ourdefault_game_config", 0).edit()
                .putString("ad_config", "{fullGroups:[{ids:[f2]},{ids:[f3]}],nativeFullGroups:[{ids:[nf3]}],adControl:{maxFullLoaded:2}}").commit();
        // The helper sees the newly stored config only after reloadConfig; refreshAdLists then
        // rebuilds the manager's lists from it.
        s.helper.reloadConfig();
        m.refreshAdLists();
        m.loadNativeFull();
        // After the rebuild, only the new native full id nf3 is requested.
        assertEquals(1, s.count(s.events, "request AdMobNativeFull nf3"));
        // f1 stays at the front and still available after the rebuild, followed by f2 and f3 from
        // the new config; only group 0, index 0 reports ready.
        assertEquals(Arrays.asList("f1", "f2", "f3"), Arrays.asList(m.getFullAdStates().stream().map(a -> a.adUnitId).toArray()));
        assertTrue(m.getFullAdStates().get(0).available);
        assertTrue(m.isFullReadyAt(0, 0));
        assertFalse(m.isFullReadyAt(1, 0));
    }
}
