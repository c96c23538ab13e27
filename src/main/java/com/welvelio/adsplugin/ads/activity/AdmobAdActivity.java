/*
 * Builds the full-screen view for the AdMob native ad in the static fields. onCreate inflates the
 * full-size layout and copies the headline, body, call to action, icon and first image into its
 * views. It then registers those views with the UnifiedNativeAdView, binds the ad and overlays a
 * close button. onCreate reads nativeAd without a check, so the fields must be set before the
 * activity starts.
 */
package com.welvelio.adsplugin.ads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.AdAppHelper;
import com.welvelio.adsplugin.ads.AdType;

/**
 * Shows an AdMob native ad full-screen. The manager sets the static fields before starting it;
 * the close button ends it, and the inner listener hears the close.
 */
public class AdmobAdActivity extends Activity {
    public static UnifiedNativeAd nativeAd;
    public static String adUnitId;
    /**
     * The position that onDestroy reports with the close event.
     */
    public static int position;
    public static int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(this);
        // Inflated against root without attaching, so it gets FrameLayout layout params, and added
        // only after the ad is bound.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                .inflate(R.layout.adsplugin_native_match_parent_ad_layout_admob, root, false);
        TextView title = adView.findViewById(R.id.ads_plugin_native_ad_title);
        TextView body = adView.findViewById(R.id.ads_plugin_native_ad_body);
        TextView callToAction = adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);
        ImageView icon = adView.findViewById(R.id.ads_plugin_native_ad_icon);
        ImageView image = adView.findViewById(R.id.ads_plugin_native_main_image);
        title.setText(nativeAd.getHeadline());
        body.setText(nativeAd.getBody());
        callToAction.setText(nativeAd.getCallToAction());
        icon.setImageDrawable(nativeAd.getIcon().getDrawable());
        // An ad may carry no images, and then the image view keeps what the layout gives it.
        if (!nativeAd.getImages().isEmpty()) {
            image.setImageDrawable(nativeAd.getImages().get(0).getDrawable());
        }
        // The asset views are registered before setNativeAd, because the SDK attaches its click
        // and impression tracking to the views known when the ad is set.
        adView.setHeadlineView(title);
        adView.setBodyView(body);
        adView.setCallToActionView(callToAction);
        adView.setIconView(icon);
        adView.setImageView(image);
        adView.setNativeAd(nativeAd);
        root.addView(adView);
        Button close = new Button(this);
        close.setText("X");
        close.setOnClickListener(v -> finish());
        // Added after the ad view so it draws on top of it, pinned to the top end corner.
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // Reported before super.onDestroy on every destroy, so leaving with back reports the close
        // as well as the X button does.
        AdAppHelper.getInstance(this).getInnerListener().onAdClosed(AdType.AdMobNativeFull, position);
        super.onDestroy();
    }
}
