package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Audience Network's banner: once loaded it shows a plain "Ad" bar, reports an
 * impression when it reaches a window and a click when tapped.
 */
public class AdView extends TextView implements Ad {
    private final String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(66, 103, 178));
        setTextColor(Color.WHITE);
        setMinimumHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
        setOnClickListener(v -> listener.onAdClicked(this));
    }

    public LoadConfigBuilder buildLoadAdConfig() {
        return new LoadConfigBuilder();
    }

    public void loadAd(LoadAdConfig config) {
        listener = config.listener;
        StandInAd.load(this, listener, () -> setText("Ad " + placementId));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StandInAd.post(() -> listener.onLoggingImpression(this));
    }
}
