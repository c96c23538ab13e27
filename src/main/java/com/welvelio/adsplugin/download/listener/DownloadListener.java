package com.welvelio.adsplugin.download.listener;

import com.welvelio.adsplugin.download.model.DownloadInfo;

/**
 * Callbacks for a download's start, progress, pause, finish and failure.
 */
public interface DownloadListener {
    /**
     * Each callback receives the DownloadInfo of the download it concerns.
     */
    void onStart(DownloadInfo info);

    void onFinished(DownloadInfo info);

    void onProgress(DownloadInfo info);

    void onPaused(DownloadInfo info);

    void onFailed(DownloadInfo info);
}
