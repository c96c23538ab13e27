/*
 * Runs resumable downloads. startDownload builds a DownloadInfo keyed by the MD5 hex of the URL,
 * seeding it from DownloadStore when a saved record exists, then hands a DownloadTask to the
 * shared thread pool. The tasks map holds one entry per URL in flight, so a repeat request is
 * dropped until the task's posted cancel runs on the main thread after it finishes, fails or
 * pauses. One process-wide instance owns the pool, the store and the main-thread Handler that
 * tasks use for their callbacks.
 */
package com.welvelio.adsplugin.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.welvelio.adsplugin.download.executor.DownloadExecutor;
import com.welvelio.adsplugin.download.executor.DownloadTask;
import com.welvelio.adsplugin.download.listener.DownloadListener;
import com.welvelio.adsplugin.download.model.DownloadInfo;
import com.welvelio.adsplugin.download.storage.DownloadStore;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class DownloadManager {
  private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
  /**
   * With 8 processors this gives 4 core threads and 8 at most; with 4 or fewer processors the
   * floor of 3 applies, since 4 / 2 = 2 is below it.
   */
  private static final int CORE_POOL_SIZE = Math.max(3, CPU_COUNT / 2);
  private static final int MAX_POOL_SIZE = CORE_POOL_SIZE * 2;

  private Context context;

  private Handler mainHandler;
  private DownloadExecutor executor;
  private DownloadStore store;

  private HashMap<String, DownloadTask> tasks;

  private static volatile DownloadManager instance;


  private DownloadManager(Context context) {
    mainHandler = new Handler(Looper.getMainLooper());
    executor = new DownloadExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 0l, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<Runnable>());
    store = new DownloadStore(context);

    tasks = new HashMap<>();
    this.context = context;
  }

  /**
   * Only the first call's Context is kept; once the instance exists, later arguments are ignored.
   */
  public static DownloadManager getInstance(Context context) {
    if (instance == null) {
      synchronized (DownloadManager.class) {
        if (instance == null) {
          instance = new DownloadManager(context);
        }
      }
    }
    return instance;
  }

  /**
   * Yields 32 uppercase hex digits. The sign argument 1 makes the digest a positive BigInteger,
   * and %032X keeps leading zeros, so a digest whose first byte is 0x00 still gives the full
   * length; returns null if MD5 is unavailable.
   */
  private String md5(String str) {
    try {
      // Create MD5 hash object
      MessageDigest digest = null;
      digest = MessageDigest.getInstance("MD5");

      // Create Digest
      digest.update(str.getBytes());

      // Get the calculation results
      byte messageDigest[] = digest.digest();

      // convert 128 bits (byte) to hex
      return String.format(Locale.US, "%032X", new BigInteger(1, messageDigest));
    } catch (NoSuchAlgorithmException | ArithmeticException e) {
      return null;
    }
  }

  public Handler getHandler() {
    return mainHandler;
  }

  /**
   * Returns this for chaining even when the URL is already running, and in that case the new
   * listener and file go unused.
   */
  public synchronized DownloadManager startDownload(String url, File file, DownloadListener listener) {
    DownloadInfo info = obtainInfo(url, file.getAbsolutePath());
    if (tasks.containsKey(info.getId())) {
      //repeat
      return this;
    }

    DownloadTask task = new DownloadTask(context, info, store, listener);
    tasks.put(info.getId(), task);
    executor.submitTask(task);
    return this;
  }

  public synchronized void cancel(String url) {
    tasks.remove(md5(url));
  }

  private DownloadInfo obtainInfo(String url, String filePath) {
    String id = md5(url);
    DownloadInfo info = store.load(id);
    if (info == null) {
      info = new DownloadInfo();
    }

    info.setId(id);
    info.setUrl(url);
    info.setFilePath(filePath);
    return info;
  }
}
