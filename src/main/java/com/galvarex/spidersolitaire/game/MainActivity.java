/*
 * Connects the Unity game to Android-side services. On each launch it stores the current month and
 * day in the default shared preferences, and when started with a "click" extra of 1 it logs an
 * event. Its public methods read remote ad switches into a JSON string and show full-screen ads,
 * reporting each result back to the Unity object "MetaUnity". They also manage a banner container
 * at the bottom of the window that showBanner creates the first time and that later calls only
 * show or hide.
 */
package com.galvarex.spidersolitaire.game;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvelio.adsplugin.ads.AdAppHelper;
import com.welvelio.adsplugin.ads.listener.ShowFullAdCallback;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class MainActivity extends com.unity3d.player.UnityPlayerActivity {
    /**
     * Attached to the window's decor view and null until showBanner first runs, which is why
     * visibilityBanner and hideBanner check for null.
     */
    private FrameLayout mBannerLayout;

    SharedPreferences.Editor edit;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //本地播放天数
        String date = new SimpleDateFormat("MM:dd").format(new Date(System.currentTimeMillis()));
        edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        edit.putString("day", date);
        edit.commit();


        //启动参数 click 为 1 时,发送firebase打点
        Intent intent = getIntent();
        // Missing extras default to 0, so only an intent that explicitly carries click=1 logs the
        // event, and an absent dayNum is sent as "0".
        int click = intent.getIntExtra("click", 0);
        int dayNum = intent.getIntExtra("dayNum", 0);

        if (click == 1) {
            logEvent("click1", dayNum+"", "1");
            sendEvent("click1", dayNum+"", "1");
        }


    }

    public String getAdControlParams(String data) {
        try {
            JSONObject jsonObject = new JSONObject();
            // Each switch is true only when its remote value parses to exactly 1, so "2" or
            // non-numeric text gives false; ad_exit and ad_3_cards are given "0" where the others
            // are given "1".
            boolean adNewGame = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_new_game", "1")) == 1;
            boolean adExit = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_exit", "0")) == 1;
            boolean adReplay = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_replay", "1")) == 1;
            boolean adStatistics = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_statistics", "1")) == 1;
            boolean adOptions = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_options", "1")) == 1;
            boolean adTheme = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_theme", "1")) == 1;
            boolean ad3Cards = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_3_cards", "0")) == 1;
            boolean adDaily = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_daily", "1")) == 1;
            boolean adDailyPlay = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_daily_play", "1")) == 1;
            boolean adScore = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_score", "1")) == 1;

            boolean adWinGame = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_win_game", "1")) == 1;
            // Passed through as a number rather than compared with 1; non-numeric text becomes 0.
            int adUndoHitInterval = parseInt(AdAppHelper.getInstance(getApplicationContext()).getCustomCtrlValue("ad_undo_hit_interval", "5"));
            // The JSON keys differ from the remote keys, e.g. ad_3_cards becomes threeCards, so
            // the reader of this string must use these names.
            jsonObject.put("newGame", adNewGame);
            jsonObject.put("exit", adExit);
            jsonObject.put("replay", adReplay);
            jsonObject.put("statistics", adStatistics);
            jsonObject.put("options", adOptions);
            jsonObject.put("theme", adTheme);
            jsonObject.put("threeCards", ad3Cards);
            jsonObject.put("daily", adDaily);
            jsonObject.put("dailyPlay", adDailyPlay);
            jsonObject.put("winGame", adWinGame);
            jsonObject.put("score", adScore);
            jsonObject.put("undoHitInterval", adUndoHitInterval);
            return jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Never throws: null, empty, non-numeric or out-of-int-range text all return 0, which the
     * callers above read as off.
     */
    private int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {

        }
        return 0;
    }

    public void showFullScreen(final String project, final String where) {
        Log.e("调用全屏", "调用全屏");

        // The callback reports to Unity as "<where>,yes" when isSuccess is true and "<where>,no"
        // otherwise, e.g. where = "exit" gives "exit,yes"; only success also logs the "ADS" event.
        AdAppHelper.getInstance(getApplicationContext()).showFullAd(where, new ShowFullAdCallback() {
            @Override
            public void finish(boolean isSuccess) {
                if (isSuccess) {
                    Utils.Log("otherFullScreen", "otherFullScreen   success");
                    logEvent("ADS", project, where);
                    UnityPlayer.UnitySendMessage("MetaUnity","OtherFullScreenAds",where +",yes");
                } else {
                    Utils.Log("otherFullScreen", "otherFullScreen   不能加载");
                    UnityPlayer.UnitySendMessage("MetaUnity","OtherFullScreenAds",where +",no");
                }
            }
        });
    }

    /**
     * 显示Banner广告
     */
    public void showBanner() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The container is added to the decor view only once; later calls reuse it and
                // make it visible again, so repeated calls do not stack containers.
                if (mBannerLayout == null) {
                    mBannerLayout = new FrameLayout(MainActivity.this);
                    ((ViewGroup) getWindow().getDecorView()).addView(mBannerLayout, ViewGroup.LayoutParams
                            .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                } else {
                    mBannerLayout.setVisibility(View.VISIBLE);
                }

                // The same height from Utils.dip2px is used for both the container and the banner.
                int height = Utils.dip2px(MainActivity.this, 50.0f);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        height);
                // These params replace the MATCH_PARENT ones given to addView, so the container is
                // wrap-width, banner-high and pinned to the bottom centre.
                layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                mBannerLayout.setLayoutParams(layoutParams);
                // Clearing first keeps an earlier banner from staying beside the new one, and
                // avoids the IllegalStateException that adding a view which still has a parent
                // would raise.
                mBannerLayout.removeAllViews();
                AdAppHelper.getInstance(getApplicationContext()).loadNewBanner();

                View banner = AdAppHelper.getInstance(getApplicationContext()).getBanner();
                // With no banner available the container stays empty but visible.
                if (banner != null) {
                    mBannerLayout.addView(banner, new
                            FrameLayout.LayoutParams(ViewGroup.
                            LayoutParams.WRAP_CONTENT, height));
                }
            }
        });

    }

    /**
     * banner广告可见
     */
    public void visibilityBanner() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerLayout != null) {
                    Utils.Log("visibilityBanner", "visibilityBanner");
                    mBannerLayout.setVisibility(View.VISIBLE);
                }
            }
        });

    }


    /**
     * banner广告不可见
     */
    public void hideBanner() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mBannerLayout != null) {
                    Utils.Log("hideBanner", "hideBanner");
                    // GONE rather than INVISIBLE, so the container also gives up its layout space.
                    mBannerLayout.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    public void startGooglePlay() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getApplicationInfo().packageName));
        // Restricting the package opens the store app itself instead of a browser; if it is
        // missing, startActivity throws ActivityNotFoundException, which is caught and ignored.
        intent.setPackage("com.android.vending");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    //结束自身进程
    public void quitSelf(){
        // Ends the process at once, so onPause, onDestroy and later lifecycle callbacks do not
        // run.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * Both overloads forward to Firebase.getInstance for this activity; the three-argument form
     * carries the click1 and ADS events.
     */
    public void logEvent(String event, String vipid, String space) {
        Firebase.getInstance(this).logEvent(event, vipid, space);
    }

    public void logEvent(String event, String space) {
        Firebase.getInstance(this).logEvent(event, space);
    }

    private void sendEvent(String event, String userParam, String vipid) {
    }

    private void sendScreenView(String userParam) {
    }
}
