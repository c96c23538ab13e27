package com.welvelio.adsplugin.download.listener;

import com.welvelio.adsplugin.download.model.DownloadInfo;

/**
 * Callbacks for ad lifecycle events, each given the related DownloadInfo.
 */
public interface AdEventListener {
    void onLoaded(DownloadInfo info);

    void onFailed(DownloadInfo info);

    void onClicked(DownloadInfo info);

    void onClosed(DownloadInfo info);

    void onShown(DownloadInfo info);
}
