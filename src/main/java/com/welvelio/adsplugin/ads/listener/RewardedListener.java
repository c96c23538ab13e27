/*
 * Two no-argument callbacks, one for a reward and one for cancellation.
 */
package com.welvelio.adsplugin.ads.listener;

public interface RewardedListener {
    void onReward();

    void onRewardCancel();
}
