/*
 * Covers the loading screen, its window overlays and the update prompt under Robolectric, moving
 * the main looper forward by fixed amounts so that timed finishes and removals can be checked. An
 * AdsTestSupport built from an inline config supplies the loading settings and collects the logged
 * entries.
 */
package com.welvelio.adsplugin.ads.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.WindowManager;

import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.AdsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoadingAndUpdateActivityTest {
    /**
     * Runs every main-looper task due within the given time, so delayed finishes and removals take
     * place.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void loadingScreenFinishesAfterItsDurationAndFiresTheFacebookListenerOnce() {
        // With a loading duration of 1000 ms the screen is still up at 900 ms and has finished by
        // 2000 ms, since the two idleFor calls add up.
        AdsTestSupport s = new AdsTestSupport("{loadingSettings:{loadingDuration:1000,loadingGifType:1}}");
        s.helper.init(s.helper.getTermConfig());
        int[] finished = new int[1];
        s.helper.setFacebookLoadingListener(() -> finished[0]++);
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        assertTrue(LoadingActivity.isShowing(s.app));
        idleFor(900);
        assertFalse(loading.get().isFinishing());
        idleFor(1100);
        assertTrue(loading.get().isFinishing());
        // The Facebook loading listener fired exactly once and was cleared afterwards.
        assertEquals(1, finished[0]);
        assertNull(s.helper.getFacebookLoadingListener());
        loading.destroy();
        assertFalse(LoadingActivity.isShowing(s.app));
    }

    @Test
    public void overlaysNeedTheDrawOverAppsPermissionAndRemoveThemselves() {
        AdsTestSupport s = new AdsTestSupport("{loadingSettings:{loadingDuration:2000,clickLoadingDuration:100}}");
        ShadowWindowManagerImpl windows = Shadow.extract(s.app.getSystemService(Context.WINDOW_SERVICE));
        // Without the draw-over-apps permission neither overlay is added, and both calls return
        // false.
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(LoadingActivity.showLoadingOverlay(s.app));
        assertFalse(LoadingActivity.showClickLoadingOverlay(s.app));

        ShadowSettings.setCanDrawOverlays(true);
        int before = windows.getViews().size();
        assertTrue(LoadingActivity.showLoadingOverlay(s.app));
        assertTrue(LoadingActivity.showClickLoadingOverlay(s.app));
        // Each call adds one window, and the first one added is an application overlay.
        assertEquals(before + 2, windows.getViews().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) windows.getViews().get(before).getLayoutParams()).type);
        // After 700 ms only the 100 ms click overlay is gone; by 3100 ms the 2000 ms loading
        // overlay has removed itself too.
        idleFor(700);
        assertEquals(before + 1, windows.getViews().size());
        idleFor(2400);
        assertEquals(before, windows.getViews().size());

        // With no loading settings at all, both the overlay and the activity still end on their
        // own within 3000 ms.
        s.helper.getConfig().loadingSettings = null;
        assertTrue(LoadingActivity.showLoadingOverlay(s.app));
        idleFor(3000);
        assertEquals(before, windows.getViews().size());
        ActivityController<LoadingActivity> loading = Robolectric.buildActivity(LoadingActivity.class).setup();
        idleFor(3000);
        assertTrue(loading.get().isFinishing());
    }

    @Test
    public void updatePromptLogsAndOpensTheStore() {
        AdsTestSupport s = new AdsTestSupport("{}");
        // With no store app installed, the install button opens the store page with no package set
        // and closes the prompt.
        UpdateActivity prompt = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        prompt.findViewById(R.id.adsplugin_update_install_button).performClick();
        Intent store = shadowOf(prompt).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.galvarex.spidersolitaire.game", store.getDataString());
        assertNull(store.getPackage());
        assertTrue(prompt.isFinishing());

        // Once the store package is installed, the intent is bound to it.
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(s.app.getPackageManager()).installPackage(playStore);
        prompt = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        prompt.findViewById(R.id.adsplugin_update_install_button).performClick();
        assertEquals("com.android.vending", shadowOf(prompt).getNextStartedActivity().getPackage());

        prompt = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // Closing starts nothing and finishes the prompt.
        prompt.findViewById(R.id.adsplugin_update_close_button).performClick();
        assertTrue(prompt.isFinishing());
        assertNull(shadowOf(prompt).getNextStartedActivity());
        // Each of the three prompts logs one entry when it appears and one for the button pressed,
        // in that order.
        assertEquals(Arrays.asList("ADSDK_广告|更新弹窗|显示", "ADSDK_广告|更新弹窗|点击安装", "ADSDK_广告|更新弹窗|显示",
                "ADSDK_广告|更新弹窗|点击安装", "ADSDK_广告|更新弹窗|显示", "ADSDK_广告|更新弹窗|点击取消"),
                s.logged.stream().filter(e -> e.startsWith("ADSDK_广告|")).collect(Collectors.toList()));
    }
}
