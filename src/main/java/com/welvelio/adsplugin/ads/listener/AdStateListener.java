package com.welvelio.adsplugin.ads.listener;

import com.welvelio.adsplugin.ads.AdType;

/**
 * Ad events from the managers, keyed by position or by ad unit id.
 */
public interface AdStateListener {
    /**
     * Each event has overloads by position and by ad unit id. AdAppHelper preloads only on the
     * position form of onAdLoaded.
     */
    void onAdRequest(AdType adType, String adUnitId);

    void onAdLoaded(AdType adType, int position);

    void onAdLoaded(AdType adType, String adUnitId);

    void onAdLoadFailed(AdType adType, int position, String error);

    void onAdLoadFailed(AdType adType, String adUnitId, String error);

    void onAdOpen(AdType adType, int position);

    void onAdOpen(AdType adType, int position, String placement);

    void onAdClick(AdType adType, int position);

    void onAdClosed(AdType adType, int position);
}
