/*
 * Load ignores the ad unit id, request and orientation, and show ignores the activity, all of
 * which the SDK uses.
 */
package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

/** Stand-in for Google Mobile Ads' app open ad: a show reports shown, then dismissed. */
public class AppOpenAd {
    public static final int APP_OPEN_AD_ORIENTATION_PORTRAIT = 1;

    public abstract static class AppOpenAdLoadCallback {
        public void onAppOpenAdLoaded(AppOpenAd ad) {
        }

        public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
        }
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            final AppOpenAdLoadCallback callback) {
        final int error = MobileAds.nextLoadError();
        MobileAds.post(() -> {
            if (error >= 0) {
                callback.onAppOpenAdFailedToLoad(new LoadAdError("Error code " + error));
            } else {
                callback.onAppOpenAdLoaded(new AppOpenAd());
            }
        });
    }

    public void show(Activity activity, final FullScreenContentCallback callback) {
        MobileAds.post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
