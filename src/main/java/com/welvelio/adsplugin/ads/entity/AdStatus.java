package com.welvelio.adsplugin.ads.entity;

/**
 * State of one ad unit as the managers report it to the preloader.
 */
public class AdStatus {
    /**
     * Id of the ad unit this status describes.
     */
    public String adUnitId;
    /**
     * The unit holds a loaded ad.
     */
    public boolean available;
}
