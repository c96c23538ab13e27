/*
 * Registration colours the icon view instead of showing the ad's icon.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.Collections;
import java.util.List;

/** Stand-in for Audience Network's native banner ad. */
public class NativeBannerAd extends NativeAdBase {
    public NativeBannerAd(Context context, String placementId) {
        super(context, placementId);
    }

    public void registerViewForInteraction(View view, MediaView adIconView) {
        register(view, null, adIconView, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, MediaView adIconView, List<View> clickableViews) {
        register(view, null, adIconView, clickableViews);
    }
}
