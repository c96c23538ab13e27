/*
 * Thread pool that runs download tasks; submitTask passes each one to submit and drops the
 * returned Future, so outcomes reach callers only through the task's listener.
 */
package com.welvelio.adsplugin.download.executor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadExecutor extends ThreadPoolExecutor {


  public DownloadExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
  }

  public void submitTask(DownloadTask task) {
    submit(task);
  }
}
