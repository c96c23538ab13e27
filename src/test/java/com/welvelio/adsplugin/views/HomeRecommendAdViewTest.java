/*
 * Robolectric tests of the cross-promotion ad view and its container. Each test builds an activity
 * with a FrameLayout as content and counts the decor view's children before and after, to see what
 * the ad view adds and removes. Images load off the main thread, so the tests mix real sleeps,
 * which let that work finish, with idling the main looper, which runs what is posted back to it.
 */
package com.welvelio.adsplugin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.sun.net.httpserver.HttpServer;
import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.AdConfig;
import com.welvelio.adsplugin.ads.AdsTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class HomeRecommendAdViewTest {
    /**
     * Matches whole messages only, so a text must equal a log line exactly, trailing space
     * included.
     */
    private static boolean innerListenerHeard(String text) {
        return ShadowLog.getLogsForTag("AdAppHelper").stream().anyMatch(item -> item.msg.equals(text));
    }

    @Test
    public void crossPromotionShowsCountsDownAndEndsInItsContainer() throws Exception {
        AdsTestSupport s = new AdsTestSupport("{}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        AdConfig.AdData ad = new AdConfig.AdData();
        ad.packageName = "org.example.game";
        ad.clickUrl = "https://play.google.com/store/apps/details?id=org.example.game";
        ad.mediaUrl = "drawable://" + R.drawable.adsplugin_ic_ad;
        ad.bannerUrl = ad.mediaUrl;
        HomeRecommendAdView view = new HomeRecommendAdView(activity, container, ad, true);
        // Counted before show, so later asserts measure only what the ad view adds to the decor.
        int children = decor.getChildCount();
        view.show();
        assertTrue(s.logged.contains("互推事件_显示互推广告|显示|org.example.game"));
        View card = null;
        // Polls up to 250 times, 20 ms apart, about 5 seconds in all, until the install button is
        // in the decor.
        for (int i = 0; i < 250 && card == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            card = decor.findViewById(R.id.tv_install);
        }
        assertEquals(children + 2, decor.getChildCount());

        card.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(ad.clickUrl, store.getDataString());
        assertTrue(s.logged.contains("互推事件_点击互推广告|点击|org.example.game"));

        // Advancing the looper 400 ms must log the open message under AdAppHelper; a further 8
        // seconds must log the close, take both decor children away and leave one view, the
        // banner, in the container.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(innerListenerHeard("HomeRecommend open at 0 "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(innerListenerHeard("HomeRecommend closed at 0"));
        assertEquals(children, decor.getChildCount());
        assertEquals(1, container.getChildCount());
        View banner = container.getChildAt(0);

        // Reporting the ad's own package as changed with true hides the banner.
        view.packageChanged("org.example.game", true);
        assertEquals(View.GONE, banner.getVisibility());
        view.release();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void anAdClosedBeforeItsImageArrivesStaysOffScreen() throws Exception {
        new AdsTestSupport("{}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        byte[] png;
        try (java.io.InputStream in = activity.getResources().openRawResource(R.drawable.adsplugin_ic_ad)) {
            png = in.readAllBytes();
        }
        // The server handler waits on this latch, so the media image cannot arrive until the test
        // counts it down.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        try {
            AdConfig.AdData ad = new AdConfig.AdData();
            ad.mediaUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/media.png";
            // Only the media image goes through the blocked server; the banner is a packaged
            // drawable.
            ad.bannerUrl = "drawable://" + R.drawable.adsplugin_ic_ad;
            HomeRecommendAdView view = new HomeRecommendAdView(activity, container, ad, true);
            int children = decor.getChildCount();
            view.show();
            // Closing right after show, while the media request is held, must leave the decor
            // unchanged after a second of looper time.
            view.triggerClose();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(children, decor.getChildCount());
            release.countDown();
            MemoryCache cache = ImageLoader.getInstance().getMemoryCache();
            // Waits up to about 5 seconds until the image loader has the media bitmap in its
            // memory cache.
            for (int i = 0; i < 250 && MemoryCacheUtils.findCachedBitmapsForImageUri(ad.mediaUrl, cache).isEmpty(); i++) {
                Thread.sleep(20);
            }
            // The extra sleep and idle let any work handed back to the main thread run, so the
            // image is loaded and the closed ad must still add nothing.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(MemoryCacheUtils.findCachedBitmapsForImageUri(ad.mediaUrl, cache).isEmpty());
            assertEquals(children, decor.getChildCount());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void adContainerReportsWhetherItsWindowIsVisible() {
        // A new container counts as not visible until a window visibility change reports VISIBLE;
        // GONE turns it off again.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdContainerView container = new AdContainerView(activity);
        assertFalse(container.isWindowVisible());
        container.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertTrue(container.isWindowVisible());
        container.dispatchWindowVisibilityChanged(View.GONE);
        assertFalse(container.isWindowVisible());
    }
}
