package com.welvelio.adsplugin.ads.listener;

/**
 * showFullAd answers each stored callback at most once.
 */
public interface ShowFullAdCallback {
    /**
     * True once a full-screen ad has opened and closed, false when none could be shown.
     */
    void finish(boolean isSuccess);
}
