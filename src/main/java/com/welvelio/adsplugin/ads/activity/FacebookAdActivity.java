/*
 * Builds the full-screen view for the Facebook native ad in the static fields. onCreate fills the
 * headline, body and call-to-action texts of the full-size layout. It then registers the layout
 * with the ad, passing its media and icon views, and overlays a top-end close button. onDestroy
 * reports FacebookNativeFull closed at adPosition.
 */
package com.welvelio.adsplugin.ads.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.AdAppHelper;
import com.welvelio.adsplugin.ads.AdType;

import java.util.Collections;

/**
 * Shows a Facebook native ad full-screen. The manager sets the static fields before starting it;
 * the close button ends it, and the inner listener hears the close.
 */
public class FacebookAdActivity extends Activity {
    public static NativeAd nativeAd;
    public static String placementId;
    /**
     * The position that onDestroy reports with the close event.
     */
    public static int adPosition;
    public static int adIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout root = new FrameLayout(this);
        View adView = getLayoutInflater().inflate(R.layout.adsplugin_native_match_parent_ad_layout, root, false);
        TextView title = adView.findViewById(R.id.ads_plugin_native_ad_title);
        TextView body = adView.findViewById(R.id.ads_plugin_native_ad_body);
        TextView callToAction = adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);
        title.setText(nativeAd.getAdHeadline());
        body.setText(nativeAd.getAdBodyText());
        callToAction.setText(nativeAd.getAdCallToAction());
        // Only the call-to-action view is passed as clickable, and the casts require both layout
        // ids to be MediaView elements.
        nativeAd.registerViewForInteraction(adView, (MediaView) adView.findViewById(R.id.ads_plugin_native_ad_media),
                (MediaView) adView.findViewById(R.id.ads_plugin_native_ad_icon), Collections.singletonList(callToAction));
        root.addView(adView);
        Button close = new Button(this);
        close.setText("X");
        close.setOnClickListener(v -> finish());
        // Added last so it stays above the ad layout.
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        // Runs on every destroy, whether the activity ended through the X button or through back.
        AdAppHelper.getInstance(this).getInnerListener().onAdClosed(AdType.FacebookNativeFull, adPosition);
        super.onDestroy();
    }
}
