package com.welvelio.adsplugin.ads;

import static com.welvelio.adsplugin.ads.AdsTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPreloaderTest {
    /** Starts the plugin with three AdMob interstitials, a cap of one, and the given extra config. */
    private AdsTestSupport start(String extra) {
        // extra is spliced inside adControl and must close its brace itself, which allows
        // top-level keys such as unitMetrics to follow.
        AdsTestSupport s = new AdsTestSupport("{fullGroups:[{ids:[f1,f2,f3]}],adControl:{maxFullLoaded:1," + extra + "}");
        s.helper.init(s.helper.getTermConfig());
        idle();
        return s;
    }

    private static long requests(AdsTestSupport s, String id) {
        // Counts the analytics request lines for one unit, not the listener events.
        return s.count(s.logged, "ADSDK_广告位_请求|ADMOB_FULL|" + id);
    }

    @Test
    public void atTheCapTheIdleUnitScoringNoHigherThanTheLoadedOnesIsRequested() {
        AdsTestSupport s = start("metricPreload:1},unitMetrics:[{adUnitId:f1,score:30},{adUnitId:f2,score:20},{adUnitId:f3,score:20}]");
        assertEquals(1, requests(s, "f1"));
        // f3 wins the tie with f2; once f3 holds an ad, f2 is no higher than the lowest loaded score.
        assertTrue(s.logged.indexOf("ADSDK_广告位_请求|ADMOB_FULL|f3") < s.logged.indexOf("ADSDK_广告位_请求|ADMOB_FULL|f2"));
    }

    @Test
    public void nothingIsPreloadedWithoutTheSwitchOrWithoutMetrics() {
        // With metricPreload 0 nothing beyond the cap is requested, whatever the scores.
        AdsTestSupport s = start("metricPreload:0},unitMetrics:[{adUnitId:f1,score:30},{adUnitId:f3,score:20}]");
        assertEquals(0, requests(s, "f3"));
        // With no unitMetrics there is nothing to rank, so only f1 is requested.
        s = start("metricPreload:1}");
        assertEquals(0, requests(s, "f2") + requests(s, "f3"));
        // f2 scores 20, higher than the loaded f1's 10, so it is not requested.
        s = start("metricPreload:1},unitMetrics:[{adUnitId:f1,score:10},{adUnitId:f2,score:20}]");
        assertEquals(0, requests(s, "f2"));
    }
}
