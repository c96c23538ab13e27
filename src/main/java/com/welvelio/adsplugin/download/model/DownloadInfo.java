/*
 * Mutable state of one download, shared by DownloadTask, DownloadStore and listeners.
 * DownloadTask's constructor replaces the default status 10002 with 10003 or 10000. It also sets
 * file from filePath, and file is not persisted.
 */
package com.welvelio.adsplugin.download.model;

import java.io.File;

public class DownloadInfo {
  private String id;

  // 10000 ready, 10001 downloading, 10002 paused, 10003 finished, 10004 failed
  private int status;

  private String url;

  private String filePath;

  /**
   * Full byte length of the target; for a resumed request it is the saved offset plus the response
   * length.
   */
  private long totalSize;

  /**
   * Bytes already in the file; this is also the seek position and the Range start for the next
   * request.
   */
  private long downloadedSize;

  private File file;

  public DownloadInfo() {
    status = 10002;
  }

  public void setId(String id) {
    this.id = id;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public void setFilePath(String filePath) {
    this.filePath = filePath;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  public void setDownloadedSize(long downloadedSize) {
    this.downloadedSize = downloadedSize;
  }

  public String getId() {
    return id;
  }


  public int getStatus() {
    return status;
  }

  public String getFilePath() {
    return filePath;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public long getDownloadedSize() {
    return downloadedSize;
  }

  public String getUrl() {
    return url;
  }

  public void setFile(File file) {
    this.file = file;
  }

  public File getFile() {
    return file;
  }
}
