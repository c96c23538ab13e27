/*
 * Starts background loads of full-screen and native ads for the AdMob and Facebook managers,
 * ranked by per-unit metric scores from AdAppHelper. preloadAds returns early when the app has
 * quit, when preloading by metric is switched off in config, or when the sorted unit-metric list
 * is null or empty. For each ad type whose isAdLimitReached check returns true, it picks one unit
 * id from that manager's status list and asks the same manager to load it by id.
 * pickLeastMetricUnit does the ranking.
 */
package com.welvelio.adsplugin.ads;

import com.welvelio.adsplugin.ads.entity.AdStatus;
import com.welvelio.adsplugin.ads.entity.AdUnitMetrics;

import java.util.ArrayList;
import java.util.List;

public class AdPreloader {
    private FacebookAdManager facebookLoader;
    private AdMobAdManager adMobLoader;
    /**
     * Both managers are dereferenced in preloadAds without null checks, so neither may be null.
     */
    public AdPreloader(FacebookAdManager facebookLoader, AdMobAdManager adMobLoader) {
        this.facebookLoader = facebookLoader;
        this.adMobLoader = adMobLoader;
    }

    public void preloadAds() {
        if (AdAppHelper.getInstance(AdAppHelper.getContext()).isAppQuit()) {
            return;
        }
        // Only the exact value 1 enables preloading; 0 or any other value turns it off.
        if (AdAppHelper.getInstance(AdAppHelper.getContext()).getConfig().adControl.metricPreload != 1) {
            return;
        }
        // The list is only checked for emptiness here; scores are looked up per unit inside
        // pickLeastMetricUnit.
        ArrayList<AdUnitMetrics> adUnitMetricsArrayList = AdAppHelper.getInstance(AdAppHelper.getContext()).getAppAdUnitMetricSort();
        if (adUnitMetricsArrayList == null || adUnitMetricsArrayList.size() == 0) {
            return;
        }

        // The four blocks are independent, and each starts at most one load, so one call can start
        // up to four loads.
        if (adMobLoader.isAdLimitReached(AdType.AdMobFull)) {
            //预加载Full
            String fullAdUnitId = pickLeastMetricUnit(adMobLoader.getFullAdStates());
            if (fullAdUnitId != null) {
                adMobLoader.loadFullById(fullAdUnitId);
            }
        }

        if (facebookLoader.isAdLimitReached(AdType.FacebookFull)) {
            String fullAdUnitId = pickLeastMetricUnit(facebookLoader.getFullAdInfoList());
            if (fullAdUnitId != null) {
                facebookLoader.loadFullById(fullAdUnitId);
            }
        }

        if (adMobLoader.isAdLimitReached(AdType.AdMobNativeAN)) {
            //预加载Native
            String nativeAdUnitId = pickLeastMetricUnit(adMobLoader.getNativeAdStates());
            if (nativeAdUnitId != null) {
                adMobLoader.loadNativeById(nativeAdUnitId);
            }
        }

        if (facebookLoader.isAdLimitReached(AdType.FacebookNative)) {
            //预加载Native
            String nativeAdUnitId = pickLeastMetricUnit(facebookLoader.getNativeAdInfoList());
            if (nativeAdUnitId != null) {
                facebookLoader.loadNativeById(nativeAdUnitId);
            }
        }
    }

    /**
     * 从非加载中的广告里，选出指标不高于加载中广告最小指标的广告id
     */
    private String pickLeastMetricUnit(List<AdStatus> statuses) {
        //非加载队列提取
        ArrayList<AdStatus> idleStatuses = new ArrayList<>();
        // This ceiling applies when no unit holding a loaded ad has metrics.
        int min = 100000;
        for (AdStatus adStatus : statuses) {
            // Units holding a loaded ad only lower the ceiling to their smallest score; all other
            // units become candidates.
            if (adStatus.available) {
                AdUnitMetrics adUnitMetrics = AdAppHelper.getInstance(AdAppHelper.getContext()).getAdUnitMetrics(adStatus.adUnitId);
                if (adUnitMetrics != null) {
                    if (adUnitMetrics.score < min)
                        min = adUnitMetrics.score;
                }
            } else {
                // Idle units are queued even without metrics; the second pass skips those.
                idleStatuses.add(adStatus);
            }
        }

        String retId = null;
        // Because the test is <=, a later unit wins a tie. E.g. loading scores 30 and 50 give a
        // ceiling of 30, and idle scores 40, 20, 20 pick the second 20. Here "loading" means
        // holding a loaded ad (AdStatus.available).
        for (AdStatus adStatus : idleStatuses) {
            AdUnitMetrics adUnitMetrics = AdAppHelper.getInstance(AdAppHelper.getContext()).getAdUnitMetrics(adStatus.adUnitId);
            if (adUnitMetrics != null) {
                if (adUnitMetrics.score <= min) {
                    retId = adStatus.adUnitId;
                    // Tightening the ceiling as the loop goes means each later candidate must
                    // match or beat the best score found so far.
                    min = adUnitMetrics.score;
                }
            }
        }
        // Null when statuses is empty or no idle unit has metrics scoring at or below the ceiling;
        // the caller then loads nothing.
        return retId;
    }
}
