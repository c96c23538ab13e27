/*
 * Downloads one URL into a file on a pool thread, resuming from the byte count that DownloadStore
 * saved. The constructor reconciles the saved state with the file on disk; run then sends a Range
 * request, writes the body at the saved offset and saves progress as it goes. Every listener call
 * is posted to DownloadManager's main-thread Handler. Each finishing, failing or pausing outcome
 * calls cancel first, so the same URL can be started again.
 */
package com.welvelio.adsplugin.download.executor;

import android.content.Context;
import android.os.SystemClock;

import com.welvelio.adsplugin.download.DownloadManager;
import com.welvelio.adsplugin.download.listener.DownloadListener;
import com.welvelio.adsplugin.download.model.DownloadInfo;
import com.welvelio.adsplugin.download.storage.DownloadStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask implements Runnable {
  private Context context;
  private DownloadInfo info;
  private DownloadStore store;
  private DownloadListener listener;

  private boolean paused;

  public DownloadTask(Context context, DownloadInfo info, DownloadStore store, DownloadListener listener) {
    this.context = context;
    this.info = info;
    this.store = store;
    this.listener = listener;

    if (info != null) {
      long downloadedSize = info.getDownloadedSize();
      long totalSize = info.getTotalSize();

      File file = new File(info.getFilePath());
      info.setFile(file);
      // Example: 5000 of 5000 bytes saved and a 5000-byte file on disk means finished; any
      // mismatch leaves the task ready to download.
      boolean hasFinished = downloadedSize == totalSize;
      if (hasFinished && file.exists() && (file.length() == totalSize)) {
        info.setStatus(10003);
      } else {
        info.setStatus(10000);
      }

      // A missing file makes the saved offset meaningless. A zero offset with a leftover file
      // deletes that file, so writing starts on an empty file.
      if (!file.exists()) {
        info.setDownloadedSize(0);
        downloadedSize = 0;
      }

      if (downloadedSize == 0 && file.exists()) {
        file.delete();
      }
    }
  }

  @Override
  public void run() {
    download();
  }

  private void download() {
    URL url;
    HttpURLConnection connection = null;
    InputStream inputStream = null;
    RandomAccessFile randomAccessFile = null;

    try {
      // onStart is posted before anything else, even for a download that is already finished.
      DownloadManager.getInstance(context).getHandler().post(new Runnable() {
        @Override
        public void run() {
          listener.onStart(info);
        }
      });

      // An already finished file is checked again on disk and reported as finished without any
      // network request.
      if (info.getStatus() == 10003) {
        if (info.getFile().exists() && (info.getFile().length() == info.getTotalSize())) {
          DownloadManager.getInstance(context).getHandler().post(new Runnable() {
            @Override
            public void run() {
              DownloadManager.getInstance(context).cancel(info.getUrl());
              listener.onFinished(info);
            }
          });
        }
        return;
      }

      info.setStatus(10001);

      url = new URL(info.getUrl());
      connection = (HttpURLConnection) url.openConnection();
      connection.setConnectTimeout(10 * 1000);
      connection.setRequestProperty("Connection", "Keep-Alive");
      connection.setReadTimeout(10 * 1000);

      long start = info.getDownloadedSize();

      //reg range
      connection.setRequestProperty("Range", "bytes=" + start + "-");
      connection.connect();
      // A server that ignores the range answers 200 with the whole file, written from byte 0.
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        start = 0;
        info.setDownloadedSize(0);
      }
      // getContentLength is -1 when the server sends no length; this path drops both the partial
      // file and the saved record, while the catch path keeps the record.
      long fileSize = connection.getContentLength();
      if (fileSize <= 0) {
        if (info.getFile().exists()) {
          info.getFile().delete();
        }
        store.remove(info.getId());
        info.setStatus(10004);
        DownloadManager.getInstance(context).getHandler().post(new Runnable() {
          @Override
          public void run() {
            DownloadManager.getInstance(context).cancel(info.getUrl());
            listener.onFailed(info);
          }
        });
        return;
      }

      // A resumed request answers with the rest only, so the total counts the saved part too.
      info.setTotalSize(start + fileSize);
      if (!info.getFile().getParentFile().exists()) {
        info.getFile().getParentFile().mkdirs();
      }
      if (!info.getFile().exists()) {
        info.getFile().createNewFile();
      }

      // Mode "rwd" makes each write reach the storage device before returning, so the bytes
      // counted in a saved offset have already been written.
      randomAccessFile = new RandomAccessFile(info.getFile(), "rwd");

      inputStream = connection.getInputStream();
      byte[] bytes = new byte[8 * 1024];

      // Seeking to the saved offset keeps file positions aligned with the start of the body.
      randomAccessFile.seek(info.getDownloadedSize());

      int len;
      long previousTime = SystemClock.uptimeMillis();
      while ((len = inputStream.read(bytes)) != -1) {
        // The pause check comes after a read, so the chunk just read is dropped and the saved
        // offset leaves it out; a later resume requests those bytes again.
        if (paused) {
          info.setStatus(10002);
          paused = false;
          store.save(info);
          connection.disconnect();
          randomAccessFile.close();
          inputStream.close();

          DownloadManager.getInstance(context).getHandler().post(new Runnable() {
            @Override
            public void run() {
              DownloadManager.getInstance(context).cancel(info.getUrl());
              listener.onPaused(info);
            }
          });
          return;
        }

        randomAccessFile.write(bytes, 0, len);
        info.setDownloadedSize(info.getDownloadedSize() + len);
        info.setStatus(10001);

        long currentTime = SystemClock.uptimeMillis();
        // Progress is saved and reported at most once per second of uptime, not once per 8 KB
        // chunk, which limits how often SharedPreferences commits.
        if (currentTime - previousTime >= 1000) {
          previousTime = SystemClock.uptimeMillis();
          store.save(info);
          // The posted runnable holds the same DownloadInfo that the worker keeps updating, so the
          // listener sees the values current when it runs.
          DownloadManager.getInstance(context).getHandler().post(new Runnable() {
            @Override
            public void run() {
              listener.onProgress(info);
            }
          });
        }
      }

      info.setStatus(10003);
      store.save(info);

      DownloadManager.getInstance(context).getHandler().post(new Runnable() {
        @Override
        public void run() {
          // cancel runs before onFinished, so a listener may restart the same URL from inside the
          // callback.
          DownloadManager.getInstance(context).cancel(info.getUrl());
          listener.onFinished(info);
        }
      });
    } catch (Exception e) {
      // Any exception, timeouts included, saves the record with its current offset, so a later
      // startDownload resumes from there.
      info.setStatus(10004);
      store.save(info);
      DownloadManager.getInstance(context).getHandler().post(new Runnable() {
        @Override
        public void run() {
          DownloadManager.getInstance(context).cancel(info.getUrl());
          listener.onFailed(info);
        }
      });
    } finally {
      try {
        if (randomAccessFile != null) randomAccessFile.close();
        if (inputStream != null) inputStream.close();
        if (connection != null) connection.disconnect();
      } catch (IOException ignored) {
      }
    }
  }
}
