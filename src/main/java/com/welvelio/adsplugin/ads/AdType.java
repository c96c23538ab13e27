package com.welvelio.adsplugin.ads;

/**
 * Kinds of ad the plugin handles. The managers switch on the numeric code.
 */
public enum AdType {
    /**
     * The codes have gaps. Keep each code unchanged, since the managers match on the number and
     * not on the name.
     */
    AdMobBanner(1),
    AdMobBannerNative(2),
    AdMobFull(4),
    FacebookBanner(5),
    FacebookNative(6),
    FacebookFull(7),
    FacebookNativeFull(8),
    FacebookNativeBanner(9),
    AdMobNativeAN(15),
    AdMobVideo(16),
    AdMobNativeFull(18),
    AdMobNativeBanner(19),
    FacebookVideo(20),
    AdMobOpenAd(21),
    HomeRecommend(22);

    private final int type;

    AdType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
