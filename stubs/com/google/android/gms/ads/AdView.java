package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for Google Mobile Ads' banner view: once loaded it shows a plain "Ad" bar; a tap on it
 * reports opened and left-application, as a click on a real banner does.
 */
public class AdView extends TextView {
    private AdListener listener;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setTextColor(Color.BLACK);
        setOnClickListener(v -> {
            listener.onAdClicked();
            listener.onAdOpened();
            listener.onAdLeftApplication();
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        // Negative heights such as AUTO_HEIGHT give 0 here, whereas the SDK computes a height.
        setMinimumHeight((int) (Math.max(adSize.height, 0) * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        MobileAds.answerLoad(listener, () -> {
            setText("Ad " + adUnitId);
            listener.onAdLoaded();
        });
    }
}
