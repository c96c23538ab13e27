package com.google.android.gms.ads.formats;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads' native ad: plain texts named after its ad unit, a blue icon and
 * one green image. The loader's listener hears the impression and clicks of the view showing it.
 */
public class UnifiedNativeAd {
    final AdListener listener;
    private final String adUnitId;

    public UnifiedNativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    private static NativeAd.Image image(final int color) {
        return new NativeAd.Image() {
            @Override
            public Drawable getDrawable() {
                return new ColorDrawable(color);
            }
        };
    }

    /**
     * Returns fixed text from the ad unit; the library returns the served ad's headline.
     */
    public String getHeadline() {
        return "Ad " + adUnitId;
    }

    public String getBody() {
        return "Body of ad " + adUnitId;
    }

    public String getCallToAction() {
        return "Install";
    }

    public NativeAd.Image getIcon() {
        return image(Color.BLUE);
    }

    public List<NativeAd.Image> getImages() {
        return Collections.singletonList(image(Color.GREEN));
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    /**
     * Releases nothing here, unlike the library.
     */
    public void destroy() {
    }
}
