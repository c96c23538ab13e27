/*
 * Ignores context and placement id, which the SDK uses to fetch ads.
 */
package com.facebook.ads;

import android.content.Context;

/** Stand-in for Audience Network's interstitial: a show reports displayed, impression, dismissed. */
public class InterstitialAd implements Ad {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig config) {
        listener = (InterstitialAdListener) config.listener;
        StandInAd.load(this, listener, () -> { });
    }

    public boolean show() {
        StandInAd.post(() -> {
            listener.onInterstitialDisplayed(this);
            listener.onLoggingImpression(this);
            listener.onInterstitialDismissed(this);
        });
        return true;
    }
}
