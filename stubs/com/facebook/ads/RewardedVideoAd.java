package com.facebook.ads;

import android.content.Context;

/**
 * Stand-in for Audience Network's rewarded video: a show reports the impression, completion
 * (unless a test asked StandInAd.closeNextVideoEarly) and the close.
 */
public class RewardedVideoAd implements Ad {
    private RewardedVideoAdListener listener;

    public RewardedVideoAd(Context context, String placementId) {
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig config) {
        listener = (RewardedVideoAdListener) config.listener;
        StandInAd.load(this, listener, () -> { });
    }

    public boolean show() {
        final boolean early = StandInAd.closeVideoEarly;
        StandInAd.closeVideoEarly = false;
        // Plays no video; the callbacks follow on the main looper.
        StandInAd.post(() -> {
            listener.onLoggingImpression(this);
            if (!early) {
                listener.onRewardedVideoCompleted();
            }
            listener.onRewardedVideoClosed();
        });
        return true;
    }
}
