package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

/**
 * Stand-in for Google Mobile Ads. No ad is fetched: every load answers "loaded" on the main
 * looper with a plain ad, unless a test has asked for failures with failNextLoads. A show reports
 * opened, then closed. A rewarded video pays its reward unless a test asked closeNextVideoEarly.
 */
public class MobileAds {
    private static int failuresLeft;
    private static int failureCode;
    private static boolean closeVideoEarly;

    /** Test hook of the stand-in: the next count loads of any format fail with errorCode. */
    public static void failNextLoads(int count, int errorCode) {
        failuresLeft = count;
        failureCode = errorCode;
    }

    /** Test hook of the stand-in: the next rewarded video closes without a reward. */
    public static void closeNextVideoEarly() {
        closeVideoEarly = true;
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Takes one asked-for failure: its error code, or -1 when the load succeeds. */
    public static int nextLoadError() {
        if (failuresLeft > 0) {
            failuresLeft--;
            return failureCode;
        }
        return -1;
    }

    /** Answers a load on the main looper: an asked-for failure to listener, else onLoaded. */
    public static void answerLoad(AdListener listener, Runnable onLoaded) {
        final int error = nextLoadError();
        post(() -> {
            if (error >= 0) {
                listener.onAdFailedToLoad(error);
            } else {
                onLoaded.run();
            }
        });
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        // A new object on every call, whereas the SDK returns one shared instance.
        return new RewardedVideoAd() {
            private RewardedVideoAdListener listener;

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener l) {
                listener = l;
            }

            @Override
            public void loadAd(String adUnitId, AdRequest request) {
                final int error = nextLoadError();
                post(() -> {
                    if (error >= 0) {
                        listener.onRewardedVideoAdFailedToLoad(error);
                    } else {
                        listener.onRewardedVideoAdLoaded();
                    }
                });
            }

            @Override
            public void show() {
                final boolean early = closeVideoEarly;
                closeVideoEarly = false;
                post(() -> {
                    listener.onRewardedVideoAdOpened();
                    listener.onRewardedVideoStarted();
                    if (!early) {
                        listener.onRewardedVideoCompleted();
                        listener.onRewarded(new RewardItem());
                    }
                    listener.onRewardedVideoAdClosed();
                });
            }
        };
    }
}
