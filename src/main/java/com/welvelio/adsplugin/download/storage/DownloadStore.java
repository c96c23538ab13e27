/*
 * Persists each DownloadInfo as one JSON string in a private SharedPreferences file, keyed by the
 * info's id. save and remove use commit, which writes synchronously before returning. Both are
 * synchronized, so worker threads do not interleave edits.
 */
package com.welvelio.adsplugin.download.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.welvelio.adsplugin.download.model.DownloadInfo;

import org.json.JSONObject;

public class DownloadStore {
  private String prefsName;
  private Context context;

  public DownloadStore(Context context) {
    prefsName = "adsplugin_downloader";
    this.context = context;
  }

  /**
   * A null info is ignored, and any JSON error is swallowed, so a failed save leaves the previous
   * record in place.
   */
  public synchronized void save(DownloadInfo info) {
    if (info == null) {
      return;
    }
    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("id", info.getId());
      jsonObject.put("download_url", info.getUrl());
      jsonObject.put("file_path", info.getFilePath());
      jsonObject.put("size", info.getTotalSize());
      // The download_location key carries the downloaded byte count, which load restores as
      // downloadedSize.
      jsonObject.put("download_location", info.getDownloadedSize());
      jsonObject.put("download_status", info.getStatus());

      editor.putString(info.getId(), jsonObject.toString());
      editor.commit();
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns null when no record exists, the stored string is empty, or any key is missing or
   * malformed; the caller then starts from a fresh DownloadInfo.
   */
  public DownloadInfo load(String id) {
    try {
      SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
      String json = preferences.getString(id, "");
      if (!TextUtils.isEmpty(json)) {
        JSONObject jsonObject = new JSONObject(json);
        DownloadInfo info = new DownloadInfo();
        info.setId(jsonObject.getString("id"));
        info.setUrl(jsonObject.getString("download_url"));
        info.setFilePath(jsonObject.getString("file_path"));
        info.setTotalSize(jsonObject.getLong("size"));

        info.setDownloadedSize(jsonObject.getLong("download_location"));
        info.setStatus(jsonObject.getInt("download_status"));
        return info;
      }
    } catch (Exception ignored) {
    }
    return null;
  }

  public synchronized void remove(String id) {
    SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();
    editor.remove(id);
    editor.commit();
  }
}
