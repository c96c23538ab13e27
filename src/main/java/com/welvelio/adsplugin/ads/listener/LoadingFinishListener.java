/*
 * Single-method callback that AdAppHelper stores on the Facebook ad manager.
 */
package com.welvelio.adsplugin.ads.listener;

public interface LoadingFinishListener {
    void onFinished();
}
