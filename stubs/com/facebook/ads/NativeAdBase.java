package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Audience Network's native ad base: plain texts named after the placement. A
 * registered view reports one impression on the main looper and a click when a clickable view
 * is tapped; the icon shows blue and the media green.
 */
public abstract class NativeAdBase implements Ad {
    private final String placementId;
    private AdListener listener;
    private List<View> clickableViews = Collections.emptyList();

    NativeAdBase(Context context, String placementId) {
        this.placementId = placementId;
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        StandInAd.load(this, listener, () -> { });
    }

    public String getAdHeadline() {
        return "Ad " + placementId;
    }

    public String getAdBodyText() {
        return "Body of ad " + placementId;
    }

    public String getAdUntrimmedBodyText() {
        return getAdBodyText();
    }

    /**
     * Always "Install" here, whereas the SDK returns the ad's own text.
     */
    public String getAdCallToAction() {
        return "Install";
    }

    void register(View container, MediaView media, MediaView icon, List<View> clickable) {
        unregisterView();
        if (media != null) {
            media.setBackgroundColor(Color.GREEN);
        }
        if (icon != null) {
            icon.setBackgroundColor(Color.BLUE);
        }
        clickableViews = clickable;
        for (View view : clickableViews) {
            if (view != null) {
                view.setOnClickListener(v -> listener.onAdClicked(this));
            }
        }
        // Reported without checking visibility, unlike the SDK.
        StandInAd.post(() -> listener.onLoggingImpression(this));
    }

    public void unregisterView() {
        for (View view : clickableViews) {
            if (view != null) {
                view.setOnClickListener(null);
            }
        }
        clickableViews = Collections.emptyList();
    }

    public void destroy() {
        unregisterView();
    }
}
