package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

/** Stand-in for Google Mobile Ads' native ad base: only its image type is used. */
public class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
