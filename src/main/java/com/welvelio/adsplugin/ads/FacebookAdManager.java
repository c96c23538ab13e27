/*
 * Requests, caches and shows ads of seven kinds through the ads SDK: banner, interstitial, native,
 * native full, native banner, NativeBannerAd and rewarded video. It reads config, blacklist and
 * logging from the AdAppHelper singleton. Each kind has a slot list, built in the constructor from
 * the config's positions and rebuilt by refreshSlots, and an AdStats record whose cursor,
 * requesting flag, loaded count and failed-round count drive a round-robin. A load method requests
 * one eligible slot; that slot's SDK listener resets the cursor on success, or advances it and
 * posts the load method again on the main-thread handler. Ready checks and getters read the slot
 * flags and skip blacklisted ids, and show methods hand an ad to the SDK or to FacebookAdActivity
 * through static fields. Impression, dismiss and close callbacks release the loaded place and post
 * a new load, and every enabled flag starts false, so a load method returns at once until its
 * setter enables it.
 */
package com.welvelio.adsplugin.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.activity.FacebookAdActivity;
import com.welvelio.adsplugin.ads.activity.LoadingActivity;
import com.welvelio.adsplugin.ads.entity.AdStatus;
import com.welvelio.adsplugin.ads.entity.AdUnitMetrics;
import com.welvelio.adsplugin.ads.listener.AdStateListener;
import com.welvelio.adsplugin.ads.listener.LoadingFinishListener;
import com.welvelio.adsplugin.ads.listener.RewardedListener;
import com.welvelio.adsplugin.utils.StepLogger;
import com.welvelio.adsplugin.utils.ViewUtils;
import com.welvelio.adsplugin.views.AdContainerView;
import com.welvelio.adsplugin.views.MarqueeTextView;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Facebook广告管理器。
 * 统一处理Facebook横幅、全屏、原生、原生Banner和激励视频广告的加载、策略、回调和展示逻辑。
 * 所有广告类型均支持多实例、轮询和失败重试。
 */
public class FacebookAdManager {
    /**
     * Receives load, open, click, failure and close events for every ad kind. Each call site
     * checks it for null first, so leaving it unset only silences the events.
     */
    private AdStateListener stateListener;

    // 上下文
    private Context context;
    /**
     * Stays -1 until the first interstitial request. The guard in loadFullSlot writes it only
     * while it still holds -1, so it keeps the time of that first request.
     */
    private long firstAdTime = -1;
    // banner相关
    private ArrayList<BannerAdSlot> bannerSlots;

    /**
     * Bound to the main looper, so retries and refills run on the main thread. Posting also makes
     * them run after the SDK callback that scheduled them has returned. It is created after the
     * config try block, so it exists even when slot setup throws.
     */
    private Handler handler;
    /**
     * Starts false, so loadBanner returns at once until setBannerEnabled(true) is called.
     */
    private boolean bannerEnabled;
    // full相关
    private ArrayList<FullAdSlot> fullSlots;
    /**
     * Set by showFullSlot when it opens LoadingActivity. It holds a callback that shows the chosen
     * interstitial, getLoadingFinishListener returns it, and whoever calls onFinished triggers the
     * deferred show. A newer deferred show replaces an older one.
     */
    private LoadingFinishListener loadingFinishListener;
    /**
     * Starts false, so loadFull returns at once until setFullEnabled(true).
     */
    private boolean fullEnabled;
    /**
     * Placement name of the latest interstitial show, shared by all full slots. The interstitial
     * listener reads it in its display, click and impression callbacks, so showFullSlot writes it
     * before each show() call.
     */
    private String lastPlacement = "";

    // native相关
    private ArrayList<NativeAdSlot> nativeSlots = new ArrayList<NativeAdSlot>();
    /**
     * Starts false, so loadNative returns at once until setNativeEnabled(true); loadNativeById
     * does not check it.
     */
    private boolean nativeEnabled;

    // native banner相关
    private ArrayList<NativeAdSlot> nativeBannerSlots = new ArrayList<NativeAdSlot>();
    /**
     * Gates both loadNativeBanner and loadNativeBannerAd, so a single setNativeBannerEnabled call
     * turns both lists on or off.
     */
    private boolean nativeBannerEnabled;

    // nativefull相关
    private ArrayList<NativeAdSlot> nativeFullSlots = new ArrayList<NativeAdSlot>();
    /**
     * Starts false, so loadNativeFull returns at once until setNativeFullEnabled(true).
     */
    private boolean nativeFullEnabled;

    // 全屏状态记录
    private AdStats fullState;
    // 原生状态记录
    private AdStats nativeState;

    // 视频状态记录
    private AdStats videoState;
    // Banner状态记录
    private AdStats bannerState;
    // 原生Banner状态记录
    private AdStats nativeBannerState;
    // 原生全屏状态记录
    private AdStats nativeFullState;
    // NativeBannerAd状态记录
    private AdStats nativeBannerAdState;
    // 强制全屏记录
    private AdStats forceFullState;
    // 强制原生记录
    private AdStats forceNativeState;
    /**
     * Null until the constructor's config block assigns it, like the banner and full lists; the
     * native lists start as empty lists instead. If config reading throws before a list is built,
     * the list stays null, and that is why the banner, full and video methods check for null.
     */
    private ArrayList<VideoAdSlot> videoSlots;

    /**
     * Gets onReward when a rewarded video completes and onRewardCancel when it closes without
     * completing; both calls check it for null.
     */
    private RewardedListener rewardListener;
    /**
     * Starts false, so loadVideo returns at once until setVideoEnabled(true).
     */
    private boolean videoEnabled;
    /**
     * Placement passed to the latest showVideoSlot. The rewarded listener's impression callback
     * reads it for its open event and logs, so it names the show that triggered the impression.
     */
    private String videoPlacement = "";
    /**
     * Starts empty and is filled by the constructor and by refreshSlots. Successful loads also
     * re-add a slot that refreshSlots dropped while its request was in flight.
     */
    private ArrayList<NativeBannerAdSlot> nativeBannerAdSlots = new ArrayList<NativeBannerAdSlot>();

    /**
     * Maps a placement id to the time of its last error with code 1002. Every load method and both
     * by-id loaders skip an id until noFillRetrySeconds have passed since then. With 60 seconds,
     * an id stamped at t is skipped by any call before t+60s. Entries are overwritten on each such
     * error and are not removed here.
     */
    private HashMap<String, Long> failedLoadTimes = new HashMap<String, Long>();

    /** 原生广告坑位 */
    private class NativeAdSlot {
        // 当前绑定的样式
        public NativeStyle boundStyle = NativeStyle.StyleNull;
        /**
         * loadNativeFullSlot replaces this at request time, while loadNativeSlot and
         * loadNativeBannerSlot replace it only in onAdLoaded. Native slots therefore keep their
         * old ad through a failed reload.
         */
        private NativeAd nativeAd;
        private NativeAdListener listener;
        private String placementId;
        /**
         * Set by a successful load. The native impression callback keeps it true so the ad can be
         * reused, while the native-full and native-banner impression callbacks clear it.
         */
        private boolean loaded;
        /**
         * Set by a click. isNativeSlotUsable rejects a clicked slot, which makes loadNative
         * request a replacement, and the next successful load clears it.
         */
        private boolean clicked;
        /**
         * Makes impression handling run once per loaded ad. loadNativeSlot also clears it when a
         * request starts.
         */
        private boolean shown;
        private boolean loading;
        private AdContainerView container;
        private long loadStartTime;
        /**
         * Time of the first impression of the current ad. isNativeSlotUsable keeps a shown ad
         * usable until getNativeIdSwitchTime milliseconds have passed since then.
         */
        private long showTime;
        public int retryCount = 0;
        /**
         * Index of the config position the id came from. index is its order within that position,
         * and together they are the lookup keys used by the per-position getters.
         */
        public int position;
        public int index;
        // 错误码
        public int errorCode;
        /**
         * Caller-supplied placement name, recorded by getNativeView, getReusedNativeView or
         * showNativeByPlacement and read by the click and impression logs.
         */
        public String showPlacement;
        /**
         * Number of getNativeView hand-outs since the last successful load. isNativeSlotUsable
         * compares it with getNativeReusedCount.
         */
        public int useCount;
        // 当前绑定的高度
        public int boundHeight;

    }

    /** NativeBannerAd坑位 */
    private class NativeBannerAdSlot {
        /**
         * Assigned only when a request succeeds, so a failed request leaves the previous ad in
         * place.
         */
        private NativeBannerAd nativeBannerAd;
        private NativeAdListener listener;
        private String placementId;
        private boolean loaded;
        private boolean clicked;
        private boolean shown;
        private boolean loading;
        private AdContainerView container;
        private long loadStartTime;
        private long showTime;
        // 重试次数
        public int retryCount = 0;
        public int position;
        public int index;
        // 错误码
        public int errorCode;
        // 缓存上次绑定的高度，用于避免重复绑定
        public int boundHeight;
    }

    /** 横幅广告坑位 */
    private class BannerAdSlot {
        /**
         * Created with its listener on the first request of the slot; every later request reloads
         * this same view.
         */
        private AdView adView;
        private AdListener listener;
        private String placementId;
        private int position;
        private int index;
        private boolean loading;
        private boolean loaded;
        private int retryCount;
        private int errorCode;
        private boolean shown;
        private long loadStartTime;
    }

    /** 全屏广告坑位 */
    private class FullAdSlot {
        /**
         * Built once with its listener in loadFullSlot and reloaded afterwards. isFullSlotReady
         * treats a slot whose ad is still null as not ready.
         */
        public InterstitialAd interstitialAd;
        private InterstitialAdListener listener;
        public String placementId;
        // 展示时是否需要启动加载页面
        public boolean showLoadingOnImpression;
        public boolean loading;
        public boolean loaded;
        public int retryCount;
        public long loadStartTime;
        public long loadedTime;
        public int position;
        public int index;
        // 错误码
        public int errorCode;
        // Whether the request in flight was forced, read by the listener's callbacks.
        public boolean force;
    }

    /** 激励广告坑位 */
    private class VideoAdSlot {
        /**
         * Built once with its listener in loadVideoSlot and reused for every later request of the
         * slot.
         */
        public RewardedVideoAd rewardedVideoAd;
        private RewardedVideoAdListener listener;
        // placementId
        public String placementId;
        // 是否在请求
        public boolean loading;
        // 是否加载完毕并可以使用
        public boolean loaded;
        // 请求时间
        public long loadStartTime;
        // 位置
        public int position;
        // 在列表中位置
        public int index;
        // 是否已获得奖励
        public boolean rewarded;
        // 错误码
        private int errorCode;
        public int retryCount;

    }

    /**
     * 在构造方法中对成员变量进行初始化操作
     *
     * @param context 上下文
     */
    public FacebookAdManager(Context context) {

        // The context is used for every SDK object, layout inflation and activity start.
        // Activities are started with FLAG_ACTIVITY_NEW_TASK, so a non-Activity context also
        // works.
        this.context = context;
        // All nine state records are created before the try block, so they exist even if reading
        // the config throws.
        fullState = new AdStats();
        nativeState = new AdStats();
        videoState = new AdStats();
        bannerState = new AdStats();
        nativeBannerState = new AdStats();
        nativeFullState = new AdStats();
        nativeBannerAdState = new AdStats();
        forceFullState = new AdStats();
        forceNativeState = new AdStats();


        StepLogger.log("步骤2.2.1.1：Ad对象初始化-FB-new对象-开始");
        AdConfig config;
        try {
            // Each list below is built in a temporary list and assigned only after its loop ends.
            // An exception therefore leaves that field at its previous value: null for banner,
            // full and video, an empty list for the native kinds.
            config = AdAppHelper.getInstance(FacebookAdManager.this.context).getConfig();
            ArrayList<BannerAdSlot> tempBannerSlots = new ArrayList<BannerAdSlot>();
            StepLogger.log("步骤2.2.1.1.1：Ad对象初始化-FB-new对象-banner-开始");
            // 横幅
            for (int i = 0; i < config.bannerPositions.size(); i++) {
                // index restarts at 0 for each position. Config positions [[a,b],[c]] give the
                // slots (a,0,0), (b,0,1) and (c,1,0) as (id, position, index).
                int index = 0;
                Iterator<String> ids = config.bannerPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    BannerAdSlot slot = new BannerAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    tempBannerSlots.add(slot);
                }
            }
            // setFirstLoadAdStates has already run once for each id, before its slot joined the
            // list.
            bannerSlots = tempBannerSlots;
            StepLogger.log("步骤2.2.1.1.1：Ad对象初始化-FB-new对象-banner-结束");
            ArrayList<FullAdSlot> tempFullSlots = new ArrayList<FullAdSlot>();
            StepLogger.log("步骤2.2.1.1.2：Ad对象初始化-FB-new对象-全屏-开始");
            // 全屏
            for (int i = 0; i < config.fullPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.fullPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    FullAdSlot slot = new FullAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    tempFullSlots.add(slot);
                }
            }
            fullSlots = tempFullSlots;
            StepLogger.log("步骤2.2.1.1.2：Ad对象初始化-FB-new对象-全屏-结束");

            ArrayList<NativeAdSlot> tempNativeSlots = new ArrayList<NativeAdSlot>();
            StepLogger.log("步骤2.2.1.1.3：Ad对象初始化-FB-new对象-native-开始");
            // 原生
            for (int i = 0; i < config.nativePositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.nativePositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    NativeAdSlot slot = new NativeAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    tempNativeSlots.add(slot);
                }
            }
            nativeSlots = tempNativeSlots;
            StepLogger.log("步骤2.2.1.1.3：Ad对象初始化-FB-new对象-native-结束");

            ArrayList<NativeAdSlot> tempNativeFullSlots = new ArrayList<NativeAdSlot>();
            StepLogger.log("步骤2.2.1.1.4：Ad对象初始化-FB-new对象-native全屏-开始");
            // 原生全屏
            for (int i = 0; i < config.nativeFullPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.nativeFullPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    NativeAdSlot slot = new NativeAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    tempNativeFullSlots.add(slot);
                }
            }
            nativeFullSlots = tempNativeFullSlots;
            StepLogger.log("步骤2.2.1.1.4：Ad对象初始化-FB-new对象-native全屏-结束");

            ArrayList<VideoAdSlot> tempVideoSlots = new ArrayList<VideoAdSlot>();
            StepLogger.log("步骤2.2.1.1.5：Ad对象初始化-FB-new对象-video-开始");
            // 视频 激励视频广告
            for (int i = 0; i < config.videoPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.videoPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    VideoAdSlot slot = new VideoAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    tempVideoSlots.add(slot);
                }
            }
            videoSlots = tempVideoSlots;
            // Native banner and NativeBannerAd slots are built the same way from their own
            // position lists; the two kinds use different slot types.
            ArrayList<NativeAdSlot> tempNativeBannerSlots = new ArrayList<NativeAdSlot>();
            StepLogger.log("步骤2.2.1.1.5：Ad对象初始化-FB-new对象-native banner-开始");

            // 原生banner
            for (int i = 0; i < config.nativeBannerPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.nativeBannerPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    NativeAdSlot slot = new NativeAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    tempNativeBannerSlots.add(slot);
                }
            }
            nativeBannerSlots = tempNativeBannerSlots;

            ArrayList<NativeBannerAdSlot> tempNativeBannerAdSlots = new ArrayList<NativeBannerAdSlot>();
            StepLogger.log("步骤2.2.1.1.5：Ad对象初始化-FB-new对象-native banner-开始");

            // NativeBannerAd
            for (int i = 0; i < config.nativeBannerAdPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.nativeBannerAdPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    NativeBannerAdSlot slot = new NativeBannerAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    tempNativeBannerAdSlots.add(slot);
                }
            }
            nativeBannerAdSlots = tempNativeBannerAdSlots;

            StepLogger.log("步骤2.2.1.1.5：Ad对象初始化-FB-new对象-video-结束");
            // Test device ids for this network are registered through the SDK's AdSettings. This
            // runs inside the try, so it is skipped when any slot list fails to build.
            List<String> testDevices = AdAppHelper.getTestDeviceIdList(AdNetwork.Facebook);
            for (String deviceID : testDevices) {
                AdSettings.addTestDevice(deviceID);
            }
        } catch (Exception e) {
            // Any exception ends setup early and is only logged. Lists not yet reached keep their
            // initial values, and the handler below is still created.
            StepLogger.log("步骤2.2.1.1：Ad对象初始化-FB-new对象-识别原因(" + e.getMessage() + ")");
        }


        // Created last and outside the try, so every error retry and refill has a handler even
        // after a failed config read.
        this.handler = new Handler(Looper.getMainLooper());
        StepLogger.log("步骤2.2.1.1：Ad对象初始化-FB-new对象-结束");
    }

    // 启动广告加载页面
    private void launchLoadingActivity() {
        // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, for example the
        // application context. Android throws when such a context starts an activity without it.
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 设置横幅广告
    public void setBannerEnabled(boolean b) {
        this.bannerEnabled = b;
    }

    public LoadingFinishListener getLoadingFinishListener() {
        return loadingFinishListener;
    }

    public void setNativeFullEnabled(boolean b) {
        this.nativeFullEnabled = b;
    }

    public void setFullEnabled(boolean b) {
        this.fullEnabled = b;
    }

    public void setNativeEnabled(boolean b) {
        this.nativeEnabled = b;
    }

    public void setVideoEnabled(boolean b) {
        this.videoEnabled = b;
    }

    //判断NativeBannerAd指定位置是否可用
    public boolean isNativeBannerAdReady(int position,int index) {
        // 广告坑位为空
        if (nativeBannerAdSlots == null) {
            return false;
        }

        // Matches on position, index and the loaded flag only. Unlike the other native checks, it
        // does not consult the blacklist or the reuse rule.
        for (int i = 0; i < nativeBannerAdSlots.size(); i++) {
            NativeBannerAdSlot slot = nativeBannerAdSlots.get(i);
            if (slot.position == position && slot.index == index && slot.loaded) {
                return true;
            }
        }
        return false;
    }

    //判断原生banner是否有可用的广告位
    public boolean isNativeBannerReady() {
        // 广告坑位为空
        if (nativeBannerSlots == null || nativeBannerSlots.size() == 0) {
            return false;

        }

        // True for the first slot that is loaded, not blacklisted, not clicked and still usable
        // under the reuse rule of isNativeSlotUsable.
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeAdSlot slot = nativeBannerSlots.get(i);
            if (isNativeReadyForSlot(slot)
                    && isNativeSlotUsable(slot, false, false)) {
                return true;
            }
        }
        return false;
    }

    //检查原生广告是否可用
    public boolean isNativeReady() {
        // 广告坑位为空
        if (nativeSlots == null || nativeSlots.size() == 0) {
            return false;

        }

        // Same test as isNativeBannerReady, but over the regular native list. A shown native ad
        // stays loaded, so the reuse rule decides whether it still counts.
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeAdSlot slot = nativeSlots.get(i);
            if (isNativeReadyForSlot(slot)
                    && isNativeSlotUsable(slot, false, true)) {
                return true;
            }
        }
        return false;
    }

    //检查NativeBannerAd是否有可用的广告
    public boolean hasNativeBannerAd() {
        // 广告坑位为空
        if (nativeBannerAdSlots == null) {
            return false;
        }

        // Only the loaded flag is checked; blacklist and click state are ignored.
        for (int i = 0; i < nativeBannerAdSlots.size(); i++) {
            NativeBannerAdSlot slot = nativeBannerAdSlots.get(i);
            if (slot.loaded) {
                return true;
            }
        }
        return false;
    }

    // 激励广告位置是否有可用广告
    public boolean isVideoReady(int position, int index) {
        if (videoSlots == null) {
            return false;
        }

        // Position and index must both match, and isVideoSlotReady adds the blacklist check on top
        // of loaded.
        for (int i = 0; i < videoSlots.size(); i++) {
            VideoAdSlot slot = videoSlots.get(i);
            if (slot.position == position && slot.index == index
                    && isVideoSlotReady(slot)) {
                return true;
            }
        }
        return false;
    }

    // 检查激励广告是否可用（任意位置）
    public boolean isVideoAnyReady() {
        // The null check sits in the loop condition, so a null list simply yields false.
        for (int i = 0; videoSlots != null && i < videoSlots.size(); i++) {
            if (isVideoSlotReady(videoSlots.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 加载横幅广告
     * 实现了广告轮询策略和失败重试机制
     */

    public void loadBanner() {
        // Round-robin request of one banner at a time. Each call requests at most one slot and
        // returns. The cursor bannerState.cursor points at the next slot to try. Example with
        // 3 slots: the first call requests slot 0. Its error moves the cursor to 1 and posts
        // loadBanner, which requests slot 1. An error on slot 2 moves the cursor to 3, counts one
        // failed round and stops. A success on any slot resets the cursor to 0.
        if (bannerSlots == null || bannerSlots.size() == 0) {
            return;
        }

        // Both the slot list and the enabled flag must pass before any config is read.
        if (!bannerEnabled) {
            return;
        }

        AdConfig config;

        // Nothing is requested once AdAppHelper reports that the app has quit.
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }
        // 读取广告配置
        config = AdAppHelper.getInstance(context).getConfig();
        // 一轮已请求完毕，未超过间隔则不请求
        if (bannerState.cursor >= bannerSlots.size()) {
            // A cursor at or past the end means the last slot of a round has been requested or has
            // failed. The next round starts only once roundIntervalSeconds have passed since
            // lastRoundTime. With 300 seconds, a call 100 seconds after the last-slot request
            // returns without requesting.
            if (System.currentTimeMillis()
                    - bannerState.lastRoundTime < config.adControl.roundIntervalSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("FacebookBanner一轮结束，重新请求");
                bannerState.cursor = 0;
            }
        }

        // 正在请求中，超时则请求下一个
        if (bannerState.requesting) {
            // A request older than requestTimeoutSeconds is abandoned by moving the cursor on,
            // wrapping with modulo. With 3 slots, a stuck request at cursor 2 moves it to 0. The
            // stuck slot keeps loading set, so the loop below skips it.
            if (System.currentTimeMillis()
                    - bannerState.requestTime < config.adControl.requestTimeoutSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("FacebookBanner请求超时，请求下一个");
                // requesting is left set here. The next loadBannerSlot call overwrites
                // requestTime, and if no slot is eligible, later calls keep advancing the cursor
                // the same way.
                bannerState.cursor = (bannerState.cursor + 1)
                        % bannerSlots.size();
            }
        }

        // 已加载数量达到上限
        if (bannerState.loadedCount >= config.adControl.maxBannerLoaded) {
            // At maxBannerLoaded banners that are loaded and not yet recycled, no new request
            // starts until an impression's delayed reset lowers the count.
            return;
        }
        // Once maxFailedRounds complete rounds have failed, loading stops until resetFailCounts
        // clears the count.
        if (bannerState.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }

        // 开始请求
        for (int i = bannerState.cursor; i < bannerSlots.size(); i++) {
            // When no slot from the cursor onward is eligible, the loop ends without a request and
            // without moving the cursor.
            BannerAdSlot slot = bannerSlots.get(i);

            // Eligible slots are neither loaded nor loading and have a non-empty id.
            if (!slot.loaded && !slot.loading && !TextUtils.isEmpty(slot.placementId)) {
                Long lastFailTime = failedLoadTimes.get(slot.placementId);
                // An id with no recorded no-fill error, or whose error is at least
                // noFillRetrySeconds old, may be requested.
                if (lastFailTime == null
                        || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                    // Only one request starts per call. The cursor is stored as the requested
                    // index so the error callback's increment moves just past it.
                    loadBannerSlot(slot, 0);
                    bannerState.cursor = i;

                    // 一轮的最后一个位置
                    if (i >= bannerSlots.size() - 1) {
                        // Recording lastRoundTime at the request of the last slot makes the round
                        // interval count from that moment, not from its result.
                        bannerState.lastRoundTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 加载原生全屏广告
     * 实现了广告轮询策略和失败重试机制
     */
    public void loadNativeFull() {
        // Same round-robin as loadBanner, over the native-full list with its own state record.
        if (nativeFullSlots == null || nativeFullSlots.size() == 0) {
            return;
        }

        if (!nativeFullEnabled) {
            return;
        }

        AdConfig config;

        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }
        // 读取广告配置
        config = AdAppHelper.getInstance(context).getConfig();
        // 一轮已请求完毕，未超过间隔则不请求
        if (nativeFullState.cursor >= nativeFullSlots.size()) {

            if (System.currentTimeMillis()
                    - nativeFullState.lastRoundTime < config.adControl.roundIntervalSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("FBN一轮结束，重新请求");
                nativeFullState.cursor = 0;
            }
        }

        // 正在请求中，超时则请求下一个
        if (nativeFullState.requesting) {
            if (System.currentTimeMillis()
                    - nativeFullState.requestTime < config.adControl.requestTimeoutSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("FBN原生请求超时，请求下一个");
                nativeFullState.cursor = (nativeFullState.cursor + 1)
                        % nativeFullSlots.size();
            }
        }

        // 已加载数量达到上限
        if (nativeFullState.loadedCount >= config.adControl.maxFullLoaded) {
            // Native full ads use maxFullLoaded as their cap, the same limit as interstitials, but
            // each kind counts against its own loadedCount.
            return;
        }
        if (nativeFullState.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }

        // 开始请求
        for (int i = nativeFullState.cursor; i < nativeFullSlots.size(); i++) {
            NativeAdSlot slot = nativeFullSlots.get(i);

            // A candidate must be unloaded, idle, have an id and fail isNativeSlotUsable.
            if (!slot.loaded && !slot.loading && !TextUtils.isEmpty(slot.placementId) && !isNativeSlotUsable(slot, false, false)) {
                Long lastFailTime = failedLoadTimes.get(slot.placementId);
                if (lastFailTime == null
                        || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                    // The native-full loader builds a fresh NativeAd for the slot on every
                    // request.
                    loadNativeFullSlot(slot, 0);
                    nativeFullState.cursor = i;

                    // 一轮的最后一个位置
                    if (i >= nativeFullSlots.size() - 1) {
                        nativeFullState.lastRoundTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 加载全屏广告
     * 实现了广告轮询策略和失败重试机制
     */
    public void loadFull() {
        if (fullSlots == null || fullSlots.size() == 0) {
            return;
        }

        if (!fullEnabled) {
            return;
        }

        AdConfig config;

        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }
        // 读取广告配置
        config = AdAppHelper.getInstance(context).getConfig();
        // 一轮已请求完毕，未超过间隔则不请求
        if (fullState.cursor >= fullSlots.size()) {
            if (System.currentTimeMillis()
                    - fullState.lastRoundTime < config.adControl.roundIntervalSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook全屏一轮结束，重新请求");
                fullState.cursor = 0;
            }
        }

        // 正在请求中，超时则请求下一个
        if (fullState.requesting) {
            if (System.currentTimeMillis()
                    - fullState.requestTime < config.adControl.requestTimeoutSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook全屏请求超时，请求下一个");
                fullState.cursor = (fullState.cursor + 1)
                        % fullSlots.size();
            }
        }

        // 已加载数量达到上限
        if (fullState.loadedCount >= config.adControl.maxFullLoaded) {
            // At maxFullLoaded loaded interstitials nothing is requested. A dismissal lowers the
            // count and posts loadFull again.
            return;
        }
        if (fullState.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }

        // 开始请求
        for (int i = fullState.cursor; i < fullSlots.size(); i++) {
            FullAdSlot slot = fullSlots.get(i);
            // 未加载成功且未在请求
            if (!slot.loaded && !slot.loading && !TextUtils.isEmpty(slot.placementId)) {
                Long lastFailTime = failedLoadTimes.get(slot.placementId);
                if (lastFailTime == null
                        || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                    // Regular requests pass force false, so their errors advance the round-robin.
                    // loadFullById passes true instead.
                    loadFullSlot(slot, false);
                    fullState.cursor = i;

                    // 一轮的最后一个位置
                    if (i >= fullSlots.size() - 1) {
                        fullState.lastRoundTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 加载原生广告
     * 实现了广告轮询策略和失败重试机制
     */
    public void loadNative() {
        if (nativeSlots == null || nativeSlots.size() == 0) {
            return;
        }

        if (!nativeEnabled) {
            return;
        }

        AdConfig config;

        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }
        // 读取广告配置
        config = AdAppHelper.getInstance(context).getConfig();
        // 一轮已请求完毕，未超过间隔则不请求
        if (nativeState.cursor >= nativeSlots.size()) {

            if (System.currentTimeMillis()
                    - nativeState.lastRoundTime < config.adControl.roundIntervalSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook原生一轮结束，重新请求");
                nativeState.cursor = 0;
            }
        }

        // 正在请求中，超时则请求下一个
        if (nativeState.requesting) {
            if (System.currentTimeMillis()
                    - nativeState.requestTime < config.adControl.requestTimeoutSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook原生请求超时，请求下一个");
                nativeState.cursor = (nativeState.cursor + 1)
                        % nativeSlots.size();
            }
        }

        // 已加载数量达到上限
        if (nativeState.loadedCount >= config.adControl.maxNativeLoaded) {
            return;
        }
        if (nativeState.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }
        // 开始请求
        for (int i = nativeState.cursor; i < nativeSlots.size(); i++) {
            // Unlike the other kinds, this does not skip loaded slots. A loaded ad that is
            // clicked, or shown and used up under isNativeSlotUsable, is requested again so a
            // fresh ad can replace it.
            NativeAdSlot slot = nativeSlots.get(i);
            // 未在请求且当前不可用
            if (!slot.loading && !TextUtils.isEmpty(slot.placementId) && !isNativeSlotUsable(slot, false, false)) {
                Long lastFailTime = failedLoadTimes.get(slot.placementId);
                if (lastFailTime == null
                        || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                    // The old ad keeps serving until the new request succeeds, because
                    // loadNativeSlot swaps ads only in onAdLoaded.
                    loadNativeSlot(slot, false);
                    nativeState.cursor = i;

                    // 一轮的最后一个位置
                    if (i >= nativeSlots.size() - 1) {
                        nativeState.lastRoundTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
        }

    }

    //主动请求原生banner
    public void loadNativeBanner() {
        if (nativeBannerSlots == null || nativeBannerSlots.size() == 0) {
            return;
        }

        if (!nativeBannerEnabled) {
            return;
        }

        AdConfig config;

        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }
        // 读取广告配置
        config = AdAppHelper.getInstance(context).getConfig();
        // 一轮已请求完毕，未超过间隔则不请求
        if (nativeBannerState.cursor >= nativeBannerSlots.size()) {

            if (System.currentTimeMillis()
                    - nativeBannerState.lastRoundTime < config.adControl.roundIntervalSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook原生Banner一轮结束，重新请求");
                nativeBannerState.cursor = 0;
            }
        }

        // 正在请求中，超时则请求下一个
        if (nativeBannerState.requesting) {
            if (System.currentTimeMillis()
                    - nativeBannerState.requestTime < config.adControl.requestTimeoutSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook原生Banner请求超时，请求下一个");
                nativeBannerState.cursor = (nativeBannerState.cursor + 1)
                        % nativeBannerSlots.size();
            }
        }

        // 已加载数量达到上限
        if (nativeBannerState.loadedCount >= config.adControl.maxBannerLoaded) {
            // Native banners share maxBannerLoaded with regular banners as their cap, each against
            // its own count.
            return;
        }
        if (nativeBannerState.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }
        // 开始请求
        for (int i = nativeBannerState.cursor; i < nativeBannerSlots.size(); i++) {
            NativeAdSlot slot = nativeBannerSlots.get(i);
            // 未加载成功且未在请求
            if (!slot.loaded && !slot.loading && !TextUtils.isEmpty(slot.placementId) && !isNativeSlotUsable(slot, false, false)) {
                Long lastFailTime = failedLoadTimes.get(slot.placementId);
                if (lastFailTime == null
                        || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                    loadNativeBannerSlot(slot, 0);
                    nativeBannerState.cursor = i;

                    // 一轮的最后一个位置
                    if (i >= nativeBannerSlots.size() - 1) {
                        nativeBannerState.lastRoundTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
        }

    }

    //主动请求NativeBannerAd
    public void loadNativeBannerAd() {
        if (nativeBannerAdSlots == null || nativeBannerAdSlots.size() == 0) {
            return;
        }

        // Uses the same nativeBannerEnabled flag as loadNativeBanner, so both native banner kinds
        // are switched together.
        if (!nativeBannerEnabled) {
            return;
        }

        AdConfig config;

        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }
        // 读取广告配置
        config = AdAppHelper.getInstance(context).getConfig();
        // 一轮已请求完毕，未超过间隔则不请求
        if (nativeBannerAdState.cursor >= nativeBannerAdSlots.size()) {

            if (System.currentTimeMillis()
                    - nativeBannerAdState.lastRoundTime < config.adControl.roundIntervalSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook原生Banner一轮结束，重新请求");
                nativeBannerAdState.cursor = 0;
            }
        }

        // 正在请求中，超时则请求下一个
        if (nativeBannerAdState.requesting) {
            if (System.currentTimeMillis()
                    - nativeBannerAdState.requestTime < config.adControl.requestTimeoutSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook原生Banner请求超时，请求下一个");
                nativeBannerAdState.cursor = (nativeBannerAdState.cursor + 1)
                        % nativeBannerAdSlots.size();
            }
        }

        // 已加载数量达到上限
        if (nativeBannerAdState.loadedCount >= config.adControl.maxBannerLoaded) {
            // NativeBannerAd also uses maxBannerLoaded, counted in nativeBannerAdState.
            return;
        }
        if (nativeBannerAdState.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }
        // 开始请求
        for (int i = nativeBannerAdState.cursor; i < nativeBannerAdSlots.size(); i++) {
            NativeBannerAdSlot slot = nativeBannerAdSlots.get(i);
            // 未加载成功且未在请求
            if (!slot.loaded && !slot.loading && !TextUtils.isEmpty(slot.placementId)) {
                Long lastFailTime = failedLoadTimes.get(slot.placementId);
                if (lastFailTime == null
                        || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                    loadNativeBannerAdSlot(slot, 0);
                    nativeBannerAdState.cursor = i;

                    // 一轮的最后一个位置
                    if (i >= nativeBannerAdSlots.size() - 1) {
                        nativeBannerAdState.lastRoundTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 加载激励视频广告
     * 实现了广告轮询策略和失败重试机制
     */
    public void loadVideo() {
        if (videoSlots == null || videoSlots.size() == 0) {
            return;
        }

        if (!videoEnabled) {
            return;
        }

        AdConfig config;

        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }
        // 读取广告配置
        config = AdAppHelper.getInstance(context).getConfig();
        // 一轮已请求完毕，未超过间隔则不请求
        if (videoState.cursor >= videoSlots.size()) {
            if (System.currentTimeMillis()
                    - videoState.lastRoundTime < config.adControl.roundIntervalSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook视频一轮结束，重新请求");
                videoState.cursor = 0;
            }
        }

        // 正在请求中，超时则请求下一个
        if (videoState.requesting) {
            if (System.currentTimeMillis()
                    - videoState.requestTime < config.adControl.requestTimeoutSeconds * 1000) {
                return;
            } else {
                AdAppHelper.getInstance(context).debugLog("Facebook视频请求超时，请求下一个");
                videoState.cursor = (videoState.cursor + 1)
                        % videoSlots.size();
            }
        }

        // 已加载数量达到上限
        if (videoState.loadedCount >= config.adControl.maxVideoLoaded) {
            // At maxVideoLoaded loaded videos nothing is requested. A video's close callback
            // lowers the count and posts loadVideo.
            return;
        }
        if (videoState.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }
        // 开始请求
        for (int i = videoState.cursor; i < videoSlots.size(); i++) {
            VideoAdSlot slot = videoSlots.get(i);

            // 未加载成功且未在请求
            if (!slot.loaded && !slot.loading && !TextUtils.isEmpty(slot.placementId)) {
                Long lastFailTime = failedLoadTimes.get(slot.placementId);
                if (lastFailTime == null
                        || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                    loadVideoSlot(slot, 0);
                    videoState.cursor = i;

                    // 一轮的最后一个位置
                    if (i >= videoSlots.size() - 1) {
                        videoState.lastRoundTime = System.currentTimeMillis();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 按最新配置刷新所有广告位，每类保留一个已加载的广告
     */
    public void refreshSlots() {
        // Rebuilds every list except banners from the current config. For each type, the first
        // loaded slot is kept as it is, and every other loaded slot leaves the loaded count. Then
        // one fresh slot is added per configured id, skipping an entry that matches the kept slot
        // by id, position and index. Every other old slot is dropped, including those with a
        // request in flight. Their onAdLoaded adds them back into the new list if they succeed.
        // The AdStats cursors are not reset. A cursor at or past the new list size makes the next
        // load call treat the round as finished.
        try {
            // The config is read once and used for every type rebuilt below.
            AdConfig config = AdAppHelper.getInstance(FacebookAdManager.this.context)
                    .getConfig();
            // banner不需要刷新

            ArrayList<FullAdSlot> tempFullSlots = new ArrayList<FullAdSlot>();
            // 保留一个已加载的广告
            for (FullAdSlot fullAdSlot : fullSlots) {
                // Only loaded slots pass this first pass. The first one found is kept with its ad,
                // listener and flags intact.
                if (fullAdSlot.loaded) {
                    if (!tempFullSlots.isEmpty()) {
                        // A dropped loaded ad leaves the loaded count.
                        fullState.loadedCount--;
                        continue;
                    }
                    AdAppHelper.getInstance(context).debugLog(
                            "Reuse Full Ad, position=" + fullAdSlot.position
                                    + ", index=" + fullAdSlot.index + ", id="
                                    + fullAdSlot.placementId);
                    tempFullSlots.add(fullAdSlot);
                }
            }
            for (int i = 0; i < config.fullPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.fullPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    FullAdSlot slot = new FullAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    // 查重
                    boolean exists = false;
                    // The duplicate test compares id, position and index. A kept slot whose id has
                    // moved to another position still gets a fresh slot at the new spot, and both
                    // stay in the list.
                    for (FullAdSlot tempFullAd : tempFullSlots) {
                        if (tempFullAd.placementId.equals(slot.placementId)
                                && tempFullAd.position == slot.position
                                && tempFullAd.index == slot.index) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        tempFullSlots.add(slot);
                    }
                }
            }
            // Assigned before the next type is processed. If a later step throws, the catch below
            // leaves the earlier types rebuilt and the rest unchanged.
            fullSlots = tempFullSlots;

            ArrayList<NativeAdSlot> tempNativeSlots = new ArrayList<NativeAdSlot>();
            // 保留一个已加载的广告
            for (NativeAdSlot nativeAd : nativeSlots) {
                if (nativeAd.loaded) {
                    if (!tempNativeSlots.isEmpty()) {
                        // A dropped loaded ad leaves the loaded count, which a shown one has left.
                        if (!nativeAd.shown) nativeState.loadedCount--;
                        continue;
                    }
                    AdAppHelper.getInstance(context).debugLog(
                            "Reuse Native Ad, position=" + nativeAd.position
                                    + ", index=" + nativeAd.index + ", id="
                                    + nativeAd.placementId);
                    tempNativeSlots.add(nativeAd);
                }
            }
            for (int i = 0; i < config.nativePositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.nativePositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    NativeAdSlot slot = new NativeAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;

                    // 查重
                    boolean exists = false;
                    for (NativeAdSlot tempAd : tempNativeSlots) {
                        if (tempAd.placementId.equals(slot.placementId)
                                && tempAd.position == slot.position
                                && tempAd.index == slot.index) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        tempNativeSlots.add(slot);
                    }
                }
            }
            // A dropped native slot's NativeAd is not destroyed here; its listener can still
            // re-add the slot if a pending request succeeds.
            nativeSlots = tempNativeSlots;

            ArrayList<NativeAdSlot> tempNativeFullSlots = new ArrayList<NativeAdSlot>();
            // 保留一个已加载的广告
            for (NativeAdSlot nativeAd : nativeFullSlots) {
                if (nativeAd.loaded) {
                    if (!tempNativeFullSlots.isEmpty()) {
                        // A dropped loaded ad leaves the loaded count.
                        nativeFullState.loadedCount--;
                        continue;
                    }
                    tempNativeFullSlots.add(nativeAd);
                }
            }
            for (int i = 0; i < config.nativeFullPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.nativeFullPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    NativeAdSlot slot = new NativeAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;

                    // 查重
                    boolean exists = false;
                    for (NativeAdSlot tempAd : tempNativeFullSlots) {
                        if (tempAd.placementId.equals(slot.placementId)
                                && tempAd.position == slot.position
                                && tempAd.index == slot.index) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        tempNativeFullSlots.add(slot);
                    }
                }
            }
            nativeFullSlots = tempNativeFullSlots;

            ArrayList<VideoAdSlot> tempVideoSlots = new ArrayList<VideoAdSlot>();
            // 保留一个已加载的视频
            for (VideoAdSlot videoAd : videoSlots) {
                if (videoAd.loaded) {
                    if (!tempVideoSlots.isEmpty()) {
                        // A dropped loaded ad leaves the loaded count.
                        videoState.loadedCount--;
                        continue;
                    }
                    tempVideoSlots.add(videoAd);
                }
            }
            for (int i = 0; i < config.videoPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.videoPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    VideoAdSlot slot = new VideoAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;
                    // 查重
                    boolean exists = false;
                    for (VideoAdSlot tempVideo : tempVideoSlots) {
                        if (tempVideo.placementId.equals(slot.placementId)
                                && tempVideo.position == slot.position
                                && tempVideo.index == slot.index) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        tempVideoSlots.add(slot);
                    }
                }
            }
            videoSlots = tempVideoSlots;

            ArrayList<NativeAdSlot> nativeBannerSlotsTemp = new ArrayList<NativeAdSlot>();
            // 保留一个已加载的广告
            for (NativeAdSlot nativeBannerAd : nativeBannerSlots) {
                if (nativeBannerAd.loaded) {
                    if (!nativeBannerSlotsTemp.isEmpty()) {
                        // A dropped loaded ad leaves the loaded count.
                        nativeBannerState.loadedCount--;
                        continue;
                    }
                    nativeBannerSlotsTemp.add(nativeBannerAd);
                }
            }
            for (int i = 0; i < config.nativeBannerPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.nativeBannerPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    NativeAdSlot slot = new NativeAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;

                    // 查重
                    boolean exists = false;
                    for (NativeAdSlot tempAd : nativeBannerSlotsTemp) {
                        if (tempAd.placementId.equals(slot.placementId)
                                && tempAd.position == slot.position
                                && tempAd.index == slot.index) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        nativeBannerSlotsTemp.add(slot);
                    }
                }
            }
            nativeBannerSlots = nativeBannerSlotsTemp;

            ArrayList<NativeBannerAdSlot> nativeBannerAdSlotsTemp = new ArrayList<NativeBannerAdSlot>();
            // 保留一个已加载的广告
            for (NativeBannerAdSlot nativeBannerAd : nativeBannerAdSlots) {
                if (nativeBannerAd.loaded) {
                    if (!nativeBannerAdSlotsTemp.isEmpty()) {
                        // A dropped loaded ad leaves the loaded count.
                        nativeBannerAdState.loadedCount--;
                        continue;
                    }
                    nativeBannerAdSlotsTemp.add(nativeBannerAd);
                }
            }
            for (int i = 0; i < config.nativeBannerAdPositions.size(); i++) {
                int index = 0;
                Iterator<String> ids = config.nativeBannerAdPositions.get(i).ids.iterator();
                while (ids.hasNext()) {
                    String id = ids.next();
                    NativeBannerAdSlot slot = new NativeBannerAdSlot();
                    //是否设置了首次请求广告的时间
                    AdAppHelper.getInstance(FacebookAdManager.this.context).setFirstLoadAdStates(id);
                    slot.placementId = id;
                    slot.position = i;
                    slot.index = index++;

                    // 查重
                    boolean exists = false;
                    for (NativeBannerAdSlot tempAd : nativeBannerAdSlotsTemp) {
                        if (tempAd.placementId.equals(slot.placementId)
                                && tempAd.position == slot.position
                                && tempAd.index == slot.index) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        nativeBannerAdSlotsTemp.add(slot);
                    }
                }
            }
            nativeBannerAdSlots = nativeBannerAdSlotsTemp;
        } catch (Exception e) {

        }

    }

    // 重置失败次数
    public void resetFailCounts() {
        // Clears failedRounds for the seven round-robin states so each load method can pass its
        // maxFailedRounds gate again. The two force states are not touched, since only their
        // requesting flags are used.
        fullState.failedRounds = 0;
        nativeState.failedRounds = 0;
        videoState.failedRounds = 0;
        bannerState.failedRounds = 0;
        nativeBannerState.failedRounds = 0;
        nativeBannerAdState.failedRounds = 0;
        nativeFullState.failedRounds = 0;
    }

    //显示native
    public void showNativeActivity() {
        // Hands out the first slot that isNativeAvailable accepts, a check that looks at
        // nativeSlots. loaded is cleared first so the same ad is not handed out twice. The ad
        // reaches FacebookAdActivity through its static fields, which must be set before the
        // activity starts.
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeAdSlot slot = nativeSlots.get(i);
            if (isNativeAvailable(slot.position, slot.index, false)) {
                // loadedCount is not changed here. The impression callback of loadNativeSlot
                // lowers it when the ad is actually seen.
                slot.loaded = false;
                FacebookAdActivity.nativeAd = slot.nativeAd;
                FacebookAdActivity.placementId = slot.placementId;
                FacebookAdActivity.adPosition = slot.position;
                FacebookAdActivity.adIndex = slot.index;
                Intent intent = new Intent(context, FacebookAdActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                break;
            }
        }

    }

    //设置加载完毕回调
    public void setLoadingFinishListener(LoadingFinishListener listener) {
        this.loadingFinishListener = listener;
    }

    // 原生广告指定位置是否已请求并且可用
    public boolean isNativeAvailable(int position,
                                           int index, boolean checkReuse) {
        if (nativeSlots == null) {
            return false;
        }
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeAdSlot slot = nativeSlots.get(i);
            // Readiness (loaded and not blacklisted) and usability (not clicked and within the
            // reuse rule) must both hold for the matching slot.
            if (slot.position == position && slot.index == index
                    && isNativeReadyForSlot(slot)
                    && isNativeSlotUsable(slot, checkReuse, true)) {
                return true;
            }
        }
        return false;
    }

    //设置是否开启原生banner加载
    public void setNativeBannerEnabled(boolean isLoad) {
        // Read by both native banner load methods.
        this.nativeBannerEnabled = isLoad;
    }

    // 横幅广告指定位置是否可用
    public boolean isBannerReady(int position, int index) {
        if (bannerSlots == null) {
            return false;
        }
        for (int i = 0; i < bannerSlots.size(); i++) {
            BannerAdSlot slot = bannerSlots.get(i);
            // The first slot at this position and index decides, and it must be loaded and not
            // blacklisted.
            if (slot.position == position && slot.index == index && isBannerSlotReady(slot)) {
                return true;
            }
        }
        return false;
    }

    // 原生banner指定位置是否已请求并且可用
    public boolean isNativeBannerAvailable(int position, int index,
                                         boolean checkReuse) {
        if (nativeBannerSlots == null) {
            return false;
        }
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeAdSlot slot = nativeBannerSlots.get(i);
            // Same rule as isNativeAvailable, applied to the native banner list.
            if (slot.position == position && slot.index == index
                    && isNativeReadyForSlot(slot)
                    && isNativeSlotUsable(slot, checkReuse, false)) {
                return true;
            }
        }
        return false;
    }

    // 原生全屏广告位置是否有可用广告
    public boolean isNativeFullReadyAt(int position, int index) {
        if (nativeFullSlots == null) {
            return false;
        }

        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeAdSlot slot = nativeFullSlots.get(i);
            // Native full slots use only loaded and the blacklist. Their impression clears loaded,
            // so a shown ad drops out.
            if (slot.position == position && slot.index == index
                    && isNativeSlotShowable(slot)) {
                return true;
            }
        }
        return false;
    }

    // 原生全屏广告位置是否有可用广告（任意序号）
    public boolean isNativeFullReadyByPosition(int position) {
        if (nativeFullSlots == null) {
            return false;
        }

        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeAdSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && isNativeSlotShowable(slot)) {
                return true;
            }
        }
        return false;
    }

    // 激励广告位置是否有可用广告
    public boolean isVideoReadyByPosition(int position) {
        if (videoSlots == null) {
            return false;
        }

        for (int i = 0; i < videoSlots.size(); i++) {
            VideoAdSlot slot = videoSlots.get(i);
            // Any index at this position counts, so one loaded video among several ids is enough.
            if (slot.position == position && isVideoSlotReady(slot)) {
                return true;
            }
        }
        return false;
    }

    // 检查全屏广告是否可用
    public boolean isFullSlotAvailable(int position, int index) {
        if (fullSlots == null) {
            return false;
        }
        for (int i = 0; i < fullSlots.size(); i++) {
            FullAdSlot slot = fullSlots.get(i);
            // isFullSlotReady also requires the interstitial object to exist.
            if (slot.position == position && slot.index == index && isFullSlotReady(slot)) {
                return true;
            }
        }
        return false;
    }

    // 全屏广告位置是否有可用广告（任意序号）
    public boolean isFullReadyByPosition(int position) {
        if (fullSlots == null) {
            return false;
        }
        for (int i = 0; i < fullSlots.size(); i++) {
            FullAdSlot slot = fullSlots.get(i);
            if (slot.position == position && isFullSlotReady(slot)) {
                return true;
            }
        }
        return false;
    }

    // 横幅广告是否可用（任意位置）
    public boolean isBannerAnyReady() {
        if (bannerSlots == null) {
            return false;
        }
        for (int i = 0; i < bannerSlots.size(); i++) {
            if (isBannerSlotReady(bannerSlots.get(i))) {
                return true;
            }
        }
        return false;
    }

    public void setStateListener(AdStateListener listener) {
        this.stateListener = listener;
    }

    // 获取指定位置的NativeBannerAd视图
    public AdContainerView getNativeBannerAdView(int position,int index) {
        // 广告坑位为空
        if (nativeBannerAdSlots.size() == 0) {
            return null;
        }
        // The list is never null here, because it starts empty and refreshSlots only replaces it
        // with a new list.
        for (int i = 0; i < nativeBannerAdSlots.size(); i++) {
            NativeBannerAdSlot slot = nativeBannerAdSlots.get(i);
            if (slot.position == position && slot.index == index && slot.loaded) {
                // 已按50高度绑定过则不再绑定
                if (50 != slot.boundHeight) {
                    // boundHeight becomes 50 only after a complete bind and is reset to 0 by each
                    // new load, so the view is built once per ad and reused on later calls.
                    bindNativeBannerAdView(slot,slot.position);
                }
                String anotherPlacementID = slot.placementId;
                // The previous banner id is read before it is replaced, so the swap can be logged
                // as old=>new, for example a=>b.
                String preBannerID = AdAppHelper.getInstance(context)
                        .getCurrentBannerId();
                AdAppHelper.getInstance(context)
                        .setCurrentBannerId(anotherPlacementID);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "获取Banner", anotherPlacementID);
                // 记录Banner替换情况
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "替换Banner", preBannerID + "=>" + anotherPlacementID);
                // The same container object is returned on every call for this slot, so callers
                // share one view.
                return slot.container;
            }
        }

        return null;
    }

    // 获取第一个可用的NativeBannerAd视图
    public AdContainerView getFirstNativeBannerAdView() {
        // 广告坑位为空
        if (nativeBannerAdSlots.size() == 0) {
            return null;
        }
        for (int i = 0; i < nativeBannerAdSlots.size(); i++) {
            NativeBannerAdSlot slot = nativeBannerAdSlots.get(i);
            // Takes the first loaded slot in list order, whatever its position, without a
            // blacklist check.
            if (slot.loaded) {
                // 已按50高度绑定过则不再绑定
                if (50 != slot.boundHeight) {
                    // The bind uses the slot's own position to choose colors.
                    bindNativeBannerAdView(slot, slot.position);
                }
                String anotherPlacementID = slot.placementId;
                String preBannerID = AdAppHelper.getInstance(context)
                        .getCurrentBannerId();
                AdAppHelper.getInstance(context)
                        .setCurrentBannerId(anotherPlacementID);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "获取Banner", anotherPlacementID);
                // 记录Banner替换情况
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "替换Banner", preBannerID + "=>" + anotherPlacementID);
                return slot.container;
            }
        }
        return null;
    }

    public void setRewardListener(RewardedListener listener) {
        this.rewardListener = listener;
    }

    // 横幅广告坑位是否可展示
    private boolean isBannerSlotReady(BannerAdSlot slot) {
        if (slot == null) {
            return false;
        }
        // 在黑名单中时广告不可用
        if (AdAppHelper.getInstance(context).inBlackList(slot.placementId)) {
            return false;
        }

        // Readiness here is the loaded flag alone, once the blacklist has passed.
        if (slot.loaded) {
            return true;
        } else {
            return false;
        }
    }

    // 检查原生广告指定位置，当前总是返回false
    public boolean isNativeClickedAt(int position, int index){
        if (nativeSlots == null) {
            return false;
        }
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeAdSlot slot = nativeSlots.get(i);
            if (slot.position == position && slot.index == index && isNativeReadyForSlot(slot)) {
                boolean clicked = slot.clicked;
            }
        }
        return false;
    }

    //检查全屏广告是否可用（任意位置）
    public boolean isFullAnyReady() {
        // The null check sits in the loop condition, so a null list yields false.
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            if (isFullSlotReady(fullSlots.get(i))) {
                return true;
            }
        }
        return false;
    }

    // 检查原生全屏是否可用（任意位置）
    public boolean isNativeFullAnyReady() {
        for (int i = 0; nativeFullSlots != null && i < nativeFullSlots.size(); i++) {
            if (isNativeSlotShowable(nativeFullSlots.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取第一个可用的原生banner视图
     */
    public AdContainerView getFirstNativeBannerView() {
        // 广告坑位为空
        if (nativeBannerSlots.size() == 0) {
            return null;
        }

        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeAdSlot slot = nativeBannerSlots.get(i);
            // Native banner slots use the same ready and usable checks as regular natives, but are
            // always bound at height 50 in the default style.
            if (isNativeReadyForSlot(slot) && isNativeSlotUsable(slot, false, false)) {
                // 已按50高度绑定过则不再绑定
                if (50 != slot.boundHeight) {
                    // StyleNull with height 50 selects the 50 layout in bindNativeViewStyle, which
                    // then records 50 as boundHeight.
                    bindNativeViewStyle(slot, slot.position, 50,
                            NativeStyle.StyleNull);
                }
                String anotherPlacementID = slot.placementId;
                String preBannerID = AdAppHelper.getInstance(context)
                        .getCurrentBannerId();
                AdAppHelper.getInstance(context)
                        .setCurrentBannerId(anotherPlacementID);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "获取Banner", anotherPlacementID);
                // 记录Banner替换情况
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "替换Banner", preBannerID + "=>" + anotherPlacementID);
                return slot.container;
            }
        }
        return null;
    }

    // 展示第一个可用的全屏广告
    public void showFullByPlacement(String placementID) {
        if (fullSlots == null) {
            return;
        }
        // The first ready slot in list order is shown. After refreshSlots, the kept loaded ad sits
        // at the front and so wins.
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            FullAdSlot slot = fullSlots.get(i);
            if (isFullSlotReady(slot)) {
                showFullSlot(slot, placementID);
                break;
            }
        }
    }

    // 原生全屏坑位是否可展示
    private boolean isNativeSlotShowable(NativeAdSlot slot) {
        if (slot == null) {
            return false;
        }
        // 在黑名单中时广告不可用
        if (AdAppHelper.getInstance(context).inBlackList(slot.placementId)) {
            return false;
        }
        if (slot.loaded) {
            return true;
        } else {
            return false;
        }
    }

    // 原生广告是否已请求并且可用（任意位置）
    public boolean isNativeAvailable(boolean checkReuse) {
        // 广告坑位为空
        if (nativeSlots == null || nativeSlots.size() == 0) {
            return false;

        }

        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeAdSlot slot = nativeSlots.get(i);
            // Any slot that passes both checks makes this true; checkReuse is passed through as
            // given.
            if (isNativeReadyForSlot(slot) && isNativeSlotUsable(slot, checkReuse, true)) {
                return true;
            }
        }
        return false;

    }

    // 展示指定位置的激励广告
    public void showVideoByPosition(int position, String placementID) {
        if (videoSlots == null) {
            return;
        }

        // Only the first ready slot at the position is shown, even if later slots are ready too.
        for (int i = 0; videoSlots != null && i < videoSlots.size(); i++) {
            VideoAdSlot slot = videoSlots.get(i);
            if (slot.position == position && isVideoSlotReady(slot)) {
                showVideoSlot(slot, placementID);
                break;
            }
        }
    }

    // 展示第一个可用的原生全屏广告
    public void showNativeFullByPlacement(String placementID) {
        if (nativeFullSlots == null) {
            return;
        }
        // Shows through FacebookAdActivity and leaves loaded for the impression callback to clear.
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeAdSlot slot = nativeFullSlots.get(i);
            if (isNativeSlotShowable(slot)) {
                showNativeByPlacement(slot, placementID);
                break;
            }
        }
    }

    // 指定位置第一个全屏广告是否已加载
    public boolean isFullPositionReady(int position) {
        // Stays false when the list is null or the position has no index-0 slot.
        boolean ready = false;
        if (fullSlots != null) {
            for (int i = 0; i < fullSlots.size(); i++) {
                if (fullSlots.get(i).position == position
                        && fullSlots.get(i).index == 0) {
                  // Only the index-0 slot of the position is consulted, with no blacklist check.
                  // For slots (p, 0 unloaded) and (p, 1 loaded), this returns false.
                  ready=  fullSlots.get(i).loaded;
                  break;
                }
            }
        }
        return ready;
    }

    // 获取第一个可用的横幅广告视图
    public View getBannerView() {
        for (int i = 0; bannerSlots != null && i < bannerSlots.size(); i++) {
            // Each banner's loaded flag and blacklist status are checked in list order; the first
            // pass wins.
            if (bannerSlots.get(i).loaded
                    && !AdAppHelper.getInstance(context).inBlackList(bannerSlots.get(i).placementId)) {
                String anotherPlacementID = bannerSlots.get(i).placementId;
                String preBannerID = AdAppHelper.getInstance(context)
                        .getCurrentBannerId();
                AdAppHelper.getInstance(context)
                        .setCurrentBannerId(anotherPlacementID);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "获取Banner", anotherPlacementID);
                // 记录Banner替换情况
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "替换Banner", preBannerID + "=>" + anotherPlacementID);
                // Returns the AdView itself, so the caller attaches the SDK view directly.
                return bannerSlots.get(i).adView;
            }
        }
        return null;
    }

    // 获取指定位置的横幅广告视图
    public View getBannerView(int position, int index) {
        for (int i = 0; bannerSlots != null && i < bannerSlots.size(); i++) {
            BannerAdSlot slot = bannerSlots.get(i);
            // The same checks as the first-available getter, limited to one position and index.
            if (slot.position == position && slot.index == index && slot.loaded
                    && !AdAppHelper.getInstance(context).inBlackList(bannerSlots.get(i).placementId)) {
                String anotherPlacementID = slot.placementId;
                String preBannerID = AdAppHelper.getInstance(context)
                        .getCurrentBannerId();
                AdAppHelper.getInstance(context)
                        .setCurrentBannerId(anotherPlacementID);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "获取Banner", anotherPlacementID);
                // 记录Banner替换情况
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "替换Banner", preBannerID + "=>" + anotherPlacementID);
                return slot.adView;
            }
        }
        return null;
    }

    // 获取指定位置的原生banner视图
    public AdContainerView getNativeBannerView(int position, int index) {
        // 广告坑位为空
        if (nativeBannerSlots.size() == 0) {
            return null;
        }
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeAdSlot slot = nativeBannerSlots.get(i);
            // Readiness and the reuse rule must both pass before the 50-height bind and the
            // banner-swap logging.
            if (slot.position == position && slot.index == index && isNativeReadyForSlot(slot) && isNativeSlotUsable(slot, false, false)) {
                // 已按50高度绑定过则不再绑定
                if (50 != slot.boundHeight) {
                    bindNativeViewStyle(slot, slot.position, 50,
                            NativeStyle.StyleNull);
                }
                String anotherPlacementID = slot.placementId;
                String preBannerID = AdAppHelper.getInstance(context)
                        .getCurrentBannerId();
                AdAppHelper.getInstance(context)
                        .setCurrentBannerId(anotherPlacementID);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "获取Banner", anotherPlacementID);
                // 记录Banner替换情况
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "替换Banner", preBannerID + "=>" + anotherPlacementID);
                return slot.container;
            }
        }

        return null;
    }

    // 获取指定位置的原生广告视图并记录使用次数
    public AdContainerView getNativeView(int position, int index, int height, NativeStyle style,
                                         boolean checkReuse, String placement) {
        // nativeSlots starts as an empty list and is only replaced by new lists, so no null check
        // is needed.
        if (nativeSlots.size() == 0) {
            return null;
        }
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeAdSlot slot = nativeSlots.get(i);
            // checkReuse is passed to isNativeSlotUsable as given.
            if (slot.position == position && slot.index == index
                    && isNativeReadyForSlot(slot) && isNativeSlotUsable(slot, checkReuse, true)) {
                // Recorded before binding, so the click and impression logs of this ad name this
                // caller's placement.
                slot.showPlacement = placement;
                // Rebinding happens only when the requested height or style differs from the last
                // bind. A new load resets boundHeight to 0, which forces a bind.
                if (height != slot.boundHeight || style != slot.boundStyle) {
                    bindNativeViewStyle(slot, slot.position, height, style);
                }
                // Every hand-out counts. With a reuse count of 2 and the ad shown longer ago than
                // its switch time, the first two calls succeed; the third finds useCount 2, not
                // below 2, and gets null.
                slot.useCount++;
                // Tags the container with this slot's id for each hand-out, so a reused container
                // carries the id of the ad it currently holds.
                slot.container.setNativeId(slot.placementId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "使用次数_" + slot.useCount, slot.placementId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "getNative",
                        "获取Facebook原生广告, position = [" + position + "], index = [" + index
                                + "], height = [" + height + "], style = [" + style + "]");
                return slot.container;
            }
        }
        return null;
    }

    // 获取指定位置未被点击的原生广告视图（重用）
    public AdContainerView getReusedNativeView(int position, int index, int height, NativeStyle style,
                                               String placement) {
        if (nativeSlots.size() == 0) {
            return null;
        }
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeAdSlot slot = nativeSlots.get(i);
            // isNativeSlotUsable is skipped here: readiness and no click are enough, so an ad past
            // its use count or switch time can still be handed out. useCount is logged but not
            // incremented.
            if (slot.position == position && slot.index == index
                    && isNativeReadyForSlot(slot) && !slot.clicked) {
                slot.showPlacement = placement;
                if (height != slot.boundHeight || style != slot.boundStyle) {
                    bindNativeViewStyle(slot, slot.position, height, style);
                }
                slot.container.setNativeId(slot.placementId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                        "重用最高位_" + slot.useCount, slot.placementId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "getNative",
                        "获取Facebook原生广告, position = [" + position + "], index = [" + index
                                + "], height = [" + height + "], style = [" + style + "]");
                return slot.container;
            }
        }
        return null;
    }

    /** 获取所有原生广告状态 */
    public List<AdStatus> getNativeAdInfoList() {
        List<AdStatus> list = new ArrayList<AdStatus>();
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeAdSlot slot = nativeSlots.get(i);
            AdStatus info = new AdStatus();
            info.adUnitId = slot.placementId;
            // A native ad stays loaded after its impression, so shown is checked too. A shown ad
            // is reported unavailable even while getNativeView may still hand it out under the
            // reuse rule.
            info.available = slot.loaded && !slot.shown;
            list.add(info);
        }
        return list;
    }

    /** 获取所有全屏广告状态 */
    public List<AdStatus> getFullAdInfoList() {
        List<AdStatus> list = new ArrayList<AdStatus>();
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            FullAdSlot slot = fullSlots.get(i);
            AdStatus info = new AdStatus();
            info.adUnitId = slot.placementId;
            // Reports the loaded flag as it is, without the blacklist check that isFullSlotReady
            // applies.
            info.available = slot.loaded;
            list.add(info);
        }
        return list;
    }

    // 原生坑位是否已加载且不在黑名单
    public boolean isNativeReadyForSlot(NativeAdSlot slot) {
        if (slot == null) {
            return false;
        }
        // 在黑名单中时广告不可用
        if (AdAppHelper.getInstance(context).inBlackList(slot.placementId)) {
            return false;
        }
        // Loaded alone decides once the blacklist check has passed; clicks and reuse are left to
        // isNativeSlotUsable.
        if (slot.loaded) {
            return true;
        } else {
            return false;
        }
    }

    // 展示指定位置的激励广告
    public void showVideoByPositionIndex(int position, int index,
                                         String placementID) {
        if (videoSlots == null) {
            return;
        }

        // Position and index must both match; the first ready match is shown.
        for (int i = 0; videoSlots != null && i < videoSlots.size(); i++) {
            VideoAdSlot slot = videoSlots.get(i);
            if (slot.position == position && slot.index == index
                    && isVideoSlotReady(slot)) {
                showVideoSlot(slot, placementID);
                break;
            }
        }
    }

    //判断原生广告是否可以使用
    private boolean isNativeSlotUsable(NativeAdSlot slot, boolean checkReuse, boolean isTemplate) {
        AdAppHelper.getInstance(context).getConfig();
        // The reuse count and switch time are looked up per placement id through AdAppHelper on
        // every call.
        int count = AdAppHelper.getInstance(context).getNativeReusedCount(slot.placementId);

        int nativeSwitchTime = AdAppHelper.getInstance(context).getNativeIdSwitchTime(slot.placementId);
        // A slot is usable when it is not clicked, is loaded, and meets at least one of: fewer
        // uses than the reuse count, not yet shown, or shown less than the switch time ago. With
        // count 3, useCount 3, a show 10000 ms ago and a switch time of 5000, all three fail, so
        // loadNative requests a replacement.
        return !slot.clicked && slot.loaded
                && (slot.useCount < count || !slot.shown
                || System.currentTimeMillis() - slot.showTime < nativeSwitchTime);
    }


    // 展示第一个可用的激励广告
    public void showVideoByPlacement(String placementID) {
        if (videoSlots == null) {
            return;
        }

        // The first ready video in list order is shown.
        for (int i = 0; videoSlots != null && i < videoSlots.size(); i++) {
            VideoAdSlot slot = videoSlots.get(i);
            if (isVideoSlotReady(slot)) {
                showVideoSlot(slot, placementID);
                break;
            }
        }
    }

    // 激励广告坑位是否可展示
    private boolean isVideoSlotReady(VideoAdSlot slot) {
        if (slot == null) {
            return false;
        }
        // 在黑名单中时广告不可用
        if (AdAppHelper.getInstance(context).inBlackList(slot.placementId)) {
            return false;
        }
        if (slot.loaded) {
            return true;
        }
        return false;
    }

    // 全屏广告坑位是否可展示
    public boolean isFullSlotReady(FullAdSlot slot) {
        // The interstitial must exist and be loaded, and the id must not be blacklisted.
        if (slot != null && slot.interstitialAd != null) {
            // 在黑名单中时广告不可用
            if (AdAppHelper.getInstance(context).inBlackList(slot.placementId)) {
                return false;
            }
            if (slot.loaded) {
                return true;
            }
        }
        return false;
    }

    // 展示指定位置的全屏广告
    public void showFullByPosition(int position, String placementID) {
        if (fullSlots == null) {
            return;
        }
        // Any index at the given position may be chosen; list order decides.
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            FullAdSlot slot = fullSlots.get(i);
            if (slot.position == position && isFullSlotReady(slot)) {
                showFullSlot(slot, placementID);
                break;
            }
        }
    }

    // 展示指定位置的全屏广告
    public void showFullByPositionIndex(int position, int index, String placementID) {
        if (fullSlots == null) {
            return;
        }
        // Exact position and index match; nothing is shown when that slot is not ready.
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            FullAdSlot slot = fullSlots.get(i);
            if (slot.position == position && slot.index == index && isFullSlotReady(slot)) {
                showFullSlot(slot, placementID);
                break;
            }
        }
    }

    // 展示指定位置的原生全屏广告
    public void showNativeFullByPosition(int position, String placementID) {
        if (nativeFullSlots == null) {
            return;
        }
        // The first showable native-full slot at the position is launched through
        // FacebookAdActivity.
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeAdSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && isNativeSlotShowable(slot)) {
                showNativeByPlacement(slot, placementID);
                break;
            }
        }
    }

    // 展示指定位置的原生全屏广告
    public void showNativeFullByPositionIndex(int position, int index, String placementID) {
        if (nativeFullSlots == null) {
            return;
        }
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeAdSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && slot.index == index && isNativeSlotShowable(slot)) {
                showNativeByPlacement(slot, placementID);
                break;
            }
        }
    }

    // 通过FacebookAdActivity展示原生广告
    public void showNativeByPlacement(NativeAdSlot slot, String placement) {
        if (slot == null) {
            return;
        }
        // Unlike showNativeActivity, loaded stays set. The native-full impression callback clears
        // it once the ad is seen.
        if (slot.loaded) {
            slot.showPlacement = placement;
            // These static fields carry the ad to FacebookAdActivity, so they are filled before
            // startActivity and overwritten by the next show.
            FacebookAdActivity.nativeAd = slot.nativeAd;
            FacebookAdActivity.placementId = slot.placementId;
            FacebookAdActivity.adPosition = slot.position;
            FacebookAdActivity.adIndex = slot.index;
            Intent intent = new Intent(context, FacebookAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    // 展示激励广告
    private void showVideoSlot(VideoAdSlot slot, String placement) {
        try {
            // Set before show() because the impression callback reads it for the open event.
            this.videoPlacement = placement;
            // An exception from show() is swallowed with no close or failure callback, so callers
            // get no event for it.
            slot.rewardedVideoAd.show();
        } catch (Exception e) {
        }
    }

    // 展示全屏广告，按配置决定是否先启动加载页面
    private void showFullSlot(final FullAdSlot slot, final String placement) {
        try {
            // Config and per-id metrics are read on every show, so changes apply to the next ad
            // shown.
            AdConfig config = AdAppHelper.getInstance(context).getConfig();
            AdUnitMetrics metrics = AdAppHelper.getInstance(context).getAdUnitMetrics(slot.placementId);
            // A missing metrics entry counts as 0.0. That never exceeds a positive threshold, so
            // such ids take the plain show path at the bottom.
            double metricValue = metrics != null ? metrics.metricValue : 0.0;
            Random random = new Random();
            // The loading-page handling applies only when metricThreshold is positive and this
            // id's metric is above it.
            if (config.adControl.metricThreshold > 0 && metricValue > config.adControl.metricThreshold) {
                // nextInt(100) gives 0 to 99, so coverMaskRate 30 sets the flag for draws 0 to 29,
                // a 30% chance. The flag is only ever set here.
                if (config.adControl.coverMaskSwitch > 0 && config.adControl.coverMaskRate > 0
                        && config.adControl.coverMaskRate > random.nextInt(100)) {
                    AdAppHelper.CoverMaskAd = true;
                }
                // Mode 1 shows the ad around LoadingActivity; any other mode shows it first and
                // opens the loading page from the impression callback.
                if (config.adControl.loadingPageMode == 1) {
                    // If the loadingPageRate draw passes and LoadingActivity is already on screen,
                    // the ad is shown at once.
                    if (config.adControl.loadingPageRate > 0
                            && random.nextInt(100) < config.adControl.loadingPageRate
                            && LoadingActivity.isShowing(context)) {
                        try {
                            lastPlacement = placement;
                            slot.interstitialAd.show();
                            return;
                        } catch (Exception e) {
                            // When the immediate show throws, the state listener gets onAdClosed,
                            // and execution falls through to launching the loading page, whose
                            // finish callback tries to show again.
                            if (stateListener != null) {
                                stateListener.onAdClosed(AdType.FacebookFull, slot.position);
                            }
                        }
                    }
                    launchLoadingActivity();
                    // The deferred show runs only when something calls onFinished on this
                    // listener, and it replaces any earlier deferred listener.
                    setLoadingFinishListener(new LoadingFinishListener() {
                        @Override
                        public void onFinished() {
                            try {
                                lastPlacement = placement;
                                slot.interstitialAd.show();
                            } catch (Exception e) {
                                if (stateListener != null) {
                                    stateListener.onAdClosed(AdType.FacebookFull, slot.position);
                                }
                            }
                        }
                    });
                } else {
                    try {
                        // The flag makes the impression callback open the loading page after the
                        // ad appears; it is cleared there.
                        slot.showLoadingOnImpression = true;
                        lastPlacement = placement;
                        slot.interstitialAd.show();
                    } catch (Exception e) {
                        if (stateListener != null) {
                            stateListener.onAdClosed(AdType.FacebookFull, slot.position);
                        }
                    }
                }
            } else {
                // Below the metric threshold, the ad is shown directly with no loading page.
                lastPlacement = placement;
                slot.interstitialAd.show();
            }
        } catch (Exception e) {
            // Any other failure, including a throwing config read or show, is reported to the
            // state listener as a close at this slot's position.
            if (stateListener != null) {
                stateListener.onAdClosed(AdType.FacebookFull, slot.position);
            }
        }
    }

    // 加载指定id的原生广告
    public void loadNativeById(String placementID) {
        // Skipped while any native request is in flight, forced or regular, so a forced load never
        // overlaps another native request.
        if (!forceNativeState.requesting && !nativeState.requesting) {

            AdConfig config = AdAppHelper.getInstance(context).getConfig();
            for (int i = 0; i < nativeSlots.size(); i++) {
                NativeAdSlot slot = nativeSlots.get(i);
                // placementID must be non-null, since equals is called on it. The first idle slot
                // with this id that fails isNativeSlotUsable and is past its no-fill wait is
                // requested.
                if (!slot.loading && !TextUtils.isEmpty(slot.placementId)
                        && !isNativeSlotUsable(slot, false, false) && placementID.equals(slot.placementId)) {
                    Long lastFailTime = failedLoadTimes.get(slot.placementId);
                    if (lastFailTime == null || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                        // Forced native requests neither move nativeState.cursor nor count a
                        // failed round when they fail.
                        loadNativeSlot(slot, true);
                        return;
                    }
                }
            }
        }
    }

    // 加载指定id的全屏广告
    public void loadFullById(String placementID){
        // Waits while any interstitial request, forced or regular, is in flight.
        if (!forceFullState.requesting && !fullState.requesting) {

            AdConfig config = AdAppHelper.getInstance(context).getConfig();
            for (int i = 0; i < fullSlots.size(); i++) {
                FullAdSlot slot = fullSlots.get(i);
                // Only unloaded, idle slots with an id are considered, and the requested id must
                // match exactly.
                if(!slot.loaded && !slot.loading && !TextUtils.isEmpty(slot.placementId)) {
                    if(placementID.equals(slot.placementId)) {
                        Long lastFailTime = failedLoadTimes.get(slot.placementId);
                        if (lastFailTime == null || System.currentTimeMillis() - lastFailTime >= config.adControl.noFillRetrySeconds * 1000) {
                            // A forced request sets forceFullState.requesting, which blocks
                            // further by-id loads until its callback clears it.
                            loadFullSlot(slot, true);
                            return;
                        }
                    }
                }
            }
        }
    }

    // 加载位于slot的横幅广告
    private void loadBannerSlot(final BannerAdSlot slot, long delay) {
        if (slot == null) {
            return;
        }
        // The same timestamp goes into the slot and the state record, so the timeout check in
        // loadBanner measures from this request.
        long time = System.currentTimeMillis();
        // loading and requesting are set before the SDK call, so a loadBanner call made meanwhile
        // sees a request in flight.
        slot.loading = true;
        slot.loadStartTime = time;
        bannerState.requesting = true;
        bannerState.requestTime = time;

        // The AdView and listener are created on the first request only; later requests reload the
        // same view with the same listener.
        if (slot.adView == null) {
            slot.adView = new AdView(context, slot.placementId, AdSize.BANNER_HEIGHT_50);
            slot.listener = new AdListener() {
                @Override
                public void onAdClicked(Ad ad) {
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_点击", "FB_BANNER", slot.placementId);
                    if (stateListener != null) {
                        // Banner events report position 0 whatever the slot's position is.
                        stateListener.onAdClick(AdType.FacebookBanner, 0);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, true);
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_加载成功", "FB_BANNER", slot.placementId);
                    // A new success clears shown, so the next impression of this load is handled
                    // again.
                    slot.loaded = true;
                    slot.loading = false;
                    slot.shown = false;
                    slot.retryCount = 0;
                    if (stateListener != null) {
                        stateListener.onAdLoaded(AdType.FacebookBanner, 0);
                    }
                    bannerState.loadedCount++;
                    bannerState.requesting = false;
                    // Resetting the cursor makes the next loadBanner scan from the first slot for
                    // another unloaded one, up to maxBannerLoaded.
                    bannerState.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("FacebookBanner请求成功，重置");
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, false);
                    slot.loading = false;
                    slot.loaded = false;
                    slot.errorCode = error.getErrorCode();
                    // failedLoadTimes is stamped only for this code. Slots failing with other
                    // codes may be requested again whenever the round-robin reaches them.
                    if (slot.errorCode == 1002) {
                        // 找不到广告，一段时间（可配置）后再请求
                        failedLoadTimes.put(slot.placementId, System.currentTimeMillis());
                    }
                    if (stateListener != null) {
                        stateListener.onAdLoadFailed(AdType.FacebookBanner, slot.position,
                                error.getErrorMessage());
                    }
                    AdAppHelper.getInstance(context).getConfig();
                    bannerState.requesting = false;
                    // The cursor moves past the failed slot, which is now neither loading nor
                    // loaded.
                    bannerState.cursor++;
                    if (bannerState.cursor < bannerSlots.size()) {
                        AdAppHelper.getInstance(context).debugLog("FacebookBanner请求失败，请求下一个");
                        // loadBanner runs after this callback returns instead of nested inside it.
                        // Its own checks may still decline to request.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadBanner();
                            }
                        });
                    } else {
                        // 一轮失败
                        bannerState.failedRounds += 1L;
                        // failedRounds was raised just above; at maxFailedRounds, loadBanner stops
                        // until resetFailCounts.
                        AdAppHelper.getInstance(context).debugLog("FacebookBanner请求一轮结束");
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // 防止多次进入
                    if (!slot.shown) {
                        if (stateListener != null) {
                            stateListener.onAdOpen(AdType.FacebookBanner, 0);
                        }
                        AdAppHelper.getInstance(context).logEvent(
                                "ADSDK_广告位_显示", "FB_BANNER", slot.placementId);
                        AdAppHelper.getInstance(context).logEvent(
                                "ADSDK_广告位", slot.placementId, "显示_BANNER");
                        // shown makes later impressions of the same load no-ops until the next
                        // successful load clears it.
                        slot.shown = true;
                        // The cursor reset lets the next loadBanner scan from the top.
                        bannerState.cursor = 0;
                        AdAppHelper.getInstance(context).debugLog("FacebookBanner展示，30秒后重新请求");
                        AdConfig config = AdAppHelper.getInstance(context).getConfig();
                        // 延迟后重新请求
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // After bannerRefreshDelaySeconds, the slot is marked unloaded and
                                // loadBanner runs. If this slot is the first eligible one, its
                                // same AdView is reloaded. Until then the banner keeps counting
                                // toward maxBannerLoaded.
                                slot.loaded = false;
                                bannerState.loadedCount--;
                                loadBanner();
                            }
                        }, config.adControl.bannerRefreshDelaySeconds * 1000);
                    }
                }
            };
        }
        // The listener is attached through the load config on every request.
        slot.adView.loadAd(slot.adView.buildLoadAdConfig()
                .withAdListener(slot.listener).build());
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_BANNER", slot.placementId);
    }

    // 加载位于slot的激励广告
    private void loadVideoSlot(final VideoAdSlot slot, long delay) {
        if (slot == null) {
            return;
        }
        // Shared timestamp for the slot and videoState, used by loadVideo's timeout check.
        long time = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = time;
        videoState.requesting = true;
        videoState.requestTime = time;

        // The rewarded ad and listener are built only on the first request of the slot and reused
        // afterwards.
        if (slot.rewardedVideoAd == null) {
            slot.rewardedVideoAd = new RewardedVideoAd(context, slot.placementId);
            slot.listener = new RewardedVideoAdListener() {
                @Override
                public void onAdClicked(Ad ad) {
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_点击", "FB_VIDEO", slot.placementId);
                    if (stateListener != null) {
                        stateListener.onAdClick(AdType.FacebookVideo, slot.position);
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // refreshSlots may have dropped this slot while its request was in flight. A
                    // success puts it back so the loaded video can still be found and shown.
                    if (videoSlots.indexOf(slot) == -1) {
                        videoSlots.add(slot);
                    }
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, true);
                    slot.loaded = true;
                    slot.loading = false;
                    // rewarded is reset for each load, so the cancel decision at close concerns
                    // the current video only.
                    slot.rewarded = false;
                    slot.retryCount = 0;
                    if (stateListener != null) {
                        stateListener.onAdLoaded(AdType.FacebookVideo, slot.position);
                    }
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_加载成功", "FB_VIDEO", slot.placementId);
                    videoState.loadedCount++;
                    videoState.requesting = false;
                    videoState.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("Facebook视频请求成功，重置");
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, false);
                    slot.errorCode = error.getErrorCode();
                    // A no-fill code stamps failedLoadTimes, so the round-robin skips this id for
                    // noFillRetrySeconds.
                    if (slot.errorCode == 1002) {
                        // 找不到广告，一段时间（可配置）后再请求
                        failedLoadTimes.put(slot.placementId, System.currentTimeMillis());
                    }
                    slot.loaded = false;
                    slot.loading = false;
                    if (stateListener != null) {
                        stateListener.onAdLoadFailed(AdType.FacebookVideo, slot.position,
                                error.getErrorMessage());
                    }
                    videoState.requesting = false;
                    // The cursor moves past the failed slot. If slots remain, loadVideo is posted;
                    // otherwise the round counts as failed.
                    videoState.cursor++;
                    if (videoState.cursor < videoSlots.size()) {
                        AdAppHelper.getInstance(context).debugLog("Facebook视频请求失败，请求下一个");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadVideo();
                            }
                        });
                    } else {
                        // 一轮失败
                        videoState.failedRounds += 1L;
                        AdAppHelper.getInstance(context).debugLog("Facebook视频请求一轮结束");
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    if (stateListener != null) {
                        // videoPlacement holds the placement of the latest showVideoSlot call.
                        stateListener.onAdOpen(AdType.FacebookVideo, slot.position, videoPlacement);
                    }
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_显示", "FB_VIDEO", slot.placementId);
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位", slot.placementId, "显示_VIDEO");
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_VIDEO", "显示_" + videoPlacement, slot.placementId);
                }

                @Override
                public void onRewardedVideoClosed() {
                    // Closing frees one loaded place and resets the cursor. The slot becomes
                    // unloaded and can be requested again by the posted loadVideo.
                    videoState.loadedCount--;
                    videoState.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("Facebook视频关闭，重新请求");
                    slot.loaded = false;
                    slot.loading = false;
                    if (stateListener != null) {
                        stateListener.onAdClosed(AdType.FacebookVideo, slot.position);
                    }
                    // onRewardCancel fires only when onRewardedVideoCompleted has not set rewarded
                    // since this video loaded.
                    if (!slot.rewarded && rewardListener != null) {
                        rewardListener.onRewardCancel();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadVideo();
                        }
                    });
                }

                @Override
                public void onRewardedVideoCompleted() {
                    if (rewardListener != null) {
                        rewardListener.onReward();
                    }
                    // Set after onReward has been delivered, so the close callback does not also
                    // report a cancel.
                    slot.rewarded = true;
                }
            };
        }
        // If loadAd throws, loading and videoState.requesting stay set. The round-robin then waits
        // requestTimeoutSeconds before moving on.
        try {
            slot.rewardedVideoAd.loadAd(slot.rewardedVideoAd.buildLoadAdConfig()
                    .withAdListener(slot.listener).build());
            AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_VIDEO", slot.placementId);
        } catch (Exception e) {
        }
    }


    // 加载位于slot的全屏广告
    private void loadFullSlot(final FullAdSlot slot, final boolean force) {
        if (slot == null) {
            return;
        }
        // The timestamp feeds the slot, firstAdTime and fullState's timeout clock.
        long time = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = time;
        if (firstAdTime == -1) {
            // 记录下首次广告加载时间
            firstAdTime = time;
        }
        // A forced request also sets fullState.requesting, so loadFull waits on it like on a
        // regular request.
        fullState.requesting = true;
        fullState.requestTime = time;

        // A forced request also sets forceFullState.requesting. That blocks further loadFullById
        // calls until this request's callback clears it.
        if (force) {
            forceFullState.requesting = true;

            AdAppHelper.getInstance(context).debugLog("Facebook全屏溢出请求");
        }

        // The interstitial and its listener are built once per slot. The listener reads the force
        // value of the latest call from the slot.
        slot.force = force;
        // Created once per slot. Later calls only reload, and the listener reads slot.force on
        // each callback.
        if (null == slot.interstitialAd) {
            slot.interstitialAd = new InterstitialAd(context, slot.placementId);
            slot.listener = new InterstitialAdListener() {
                @Override
                public void onAdClicked(Ad ad) {
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_点击", "FB_FULL", slot.placementId);
                    // The click is logged with the placement of the latest show, shared across all
                    // full slots.
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_FULL", "点击_" + lastPlacement,
                            slot.placementId);
                    if (stateListener != null) {
                        stateListener.onAdClick(AdType.FacebookFull,
                                slot.position);
                    }

                    // 判断有没有配置启动广告加载页面
                    Random random = new Random();
                    // Config is read at click time, so loadingPageRate and loadingPageOnClick
                    // changes apply immediately.
                    AdConfig config = AdAppHelper.getInstance(context).getConfig();
                    // A click hands off to LoadingActivity.showClickLoadingOverlay only with
                    // loadingPageOnClick 1 and a passing loadingPageRate draw.
                    if (config.adControl.loadingPageRate > 0) {

                        int rate = random.nextInt(100);
                        if (rate < config.adControl.loadingPageRate
                                && config.adControl.loadingPageOnClick == 1) {
                            LoadingActivity.showClickLoadingOverlay(context);
                        }
                    }
                }

                @Override
                public void onAdLoaded(Ad ad) {

                    if (fullSlots.indexOf(slot) == -1) {
                        // 关闭后重新请求，应该将其加入fullSlots
                        fullSlots.add(slot);
                    }
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, true);
                    // A success clears the error code left by an earlier failure of this slot.
                    slot.errorCode = 0;
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_加载成功", "FB_FULL", slot.placementId);

                    slot.loaded = true;
                    slot.loading = false;
                    slot.retryCount = 0;
                    // Records when this ad became ready; nothing in this class reads it.
                    slot.loadedTime = System.currentTimeMillis();
                    if (stateListener != null) {
                        stateListener.onAdLoaded(AdType.FacebookFull,
                                slot.position);
                    }

                    // The cursor reset makes loadFull start its next scan at slot 0.
                    fullState.loadedCount++;
                    fullState.requesting = false;
                    fullState.cursor = 0;
                    // Only the request that set forceFullState.requesting clears it, judged by the
                    // slot's force value at callback time.
                    if (slot.force) {
                        forceFullState.requesting = false;
                    }

                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook全屏请求成功，重置");
                }

                @Override
                public void onError(Ad ad, AdError error) {
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, false);
                    slot.errorCode = error.getErrorCode();
                    // A no-fill code stamps failedLoadTimes, so both loadFull and loadFullById
                    // skip this id for noFillRetrySeconds.
                    if (slot.errorCode == 1002) {
                        // 找不到广告，一段时间（可配置）后再请求
                        failedLoadTimes.put(slot.placementId, System.currentTimeMillis());
                    }

                    slot.loaded = false;
                    slot.loading = false;
                    if (stateListener != null) {
                        stateListener.onAdLoadFailed(AdType.FacebookFull,
                                slot.position, error.getErrorMessage());
                    }

                    fullState.requesting = false;
                    // A forced failure leaves the cursor and failedRounds untouched. A regular
                    // failure moves to the next slot or ends the round.
                    if (slot.force) {
                        forceFullState.requesting = false;
                    } else {
                        fullState.cursor++;
                        if (fullState.cursor < fullSlots.size()) {
                            AdAppHelper.getInstance(context).debugLog(
                                    "Facebook全屏请求失败，请求下一个");
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadFull();
                                }
                            });
                        } else {
                            // 一轮失败
                            fullState.failedRounds++;
                            AdAppHelper.getInstance(context).debugLog(
                                    "Facebook全屏请求一轮结束");
                        }
                    }
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Dismissal frees the loaded place and restarts the scan from slot 0; this
                    // slot, now unloaded, is a candidate again.
                    fullState.loadedCount--;
                    fullState.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook全屏关闭，重新请求");
                    slot.loaded = false;
                    slot.loading = false;
                    if (stateListener != null) {
                        stateListener.onAdClosed(AdType.FacebookFull,
                                slot.position);
                    }
                    // The refill is posted, so loadFull runs after the dismiss callback returns
                    // and applies all of its usual checks.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadFull();
                        }
                    });
                }

                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Passes lastPlacement, set by showFullSlot before show().
                    if (stateListener != null) {
                        stateListener.onAdOpen(AdType.FacebookFull,
                                slot.position, lastPlacement);
                    }
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_显示", "FB_FULL", slot.placementId);
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位", slot.placementId, "显示_FULL");
                    AdAppHelper.getInstance(context).logEvent(
                            "ADSDK_广告位_FULL", "显示_" + lastPlacement,
                            slot.placementId);
                    // 判断有没有配置启动广告加载页面
                    if (slot.showLoadingOnImpression) {

                        // Clearing the flag first means the loading page opens at most once per
                        // show.
                        slot.showLoadingOnImpression = false;
                        // When LoadingActivity is already showing, no second launch happens.
                        if (!LoadingActivity.isShowing(context)) {
                            launchLoadingActivity();
                        }
                    }
                }
            };
        }

        try {
            slot.interstitialAd.loadAd(slot.interstitialAd.buildLoadAdConfig()
                    .withAdListener(slot.listener).build());
            AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_FULL", slot.placementId);
        } catch (Exception e) {
        }
    }

    // 加载位于slot的原生全屏广告
    private void loadNativeFullSlot(final NativeAdSlot slot, long delay) {
        if (slot == null) {
            return;
        }

        long time = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = time;
        nativeFullState.requesting = true;
        nativeFullState.requestTime = time;
        // A new NativeAd is built on every request and stored at once, so the slot's previous ad
        // object is replaced even before the new one loads.
        slot.nativeAd = new NativeAd(context, slot.placementId);

        slot.listener = new NativeAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击",
                        "FB_FULL", slot.placementId);

                // 判断有没有配置启动广告加载页面
                Random random = new Random();
                AdConfig config = AdAppHelper.getInstance(context).getConfig();
                // A click opens the loading overlay only when loadingPageRate is positive, the
                // draw falls below it, and loadingPageOnClick is 1.
                if (config.adControl.loadingPageRate > 0) {
                    int rate = random.nextInt(100);
                    if (rate < config.adControl.loadingPageRate
                            && config.adControl.loadingPageOnClick == 1) {
                        LoadingActivity.showClickLoadingOverlay(context);
                    }
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {

                // Re-adds a slot that refreshSlots dropped while its request was in flight.
                if (nativeFullSlots.indexOf(slot) == -1) {
                    nativeFullSlots.add(slot);
                }
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, true);
                AdAppHelper.getInstance(context).logEvent(
                        "ADSDK_广告位_加载成功", "FB_FULL", slot.placementId);

                slot.loaded = true;
                slot.loading = false;
                // Clearing shown lets the next impression of this ad be handled.
                slot.shown = false;
                slot.errorCode = 0;
                slot.retryCount = 0;
                if (stateListener != null) {
                    stateListener.onAdLoaded(AdType.FacebookNativeFull,
                            slot.position);
                }
                nativeFullState.loadedCount++;
                nativeFullState.requesting = false;
                nativeFullState.cursor = 0;

                AdAppHelper.getInstance(context).debugLog("FBN请求成功，重置");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, false);
                slot.errorCode = error.getErrorCode();
                if (slot.errorCode == 1002) {
                    // 找不到广告，一段时间（可配置）后再请求
                    failedLoadTimes.put(slot.placementId, System.currentTimeMillis());
                }

                slot.loading = false;
                slot.loaded = false;
                if (stateListener != null) {
                    // Errors report position 0 rather than the slot's position.
                    stateListener.onAdLoadFailed(AdType.FacebookNativeFull, 0,
                            error.getErrorMessage());
                }
                nativeFullState.requesting = false;
                // The cursor moves past the failed slot; loadNativeFull is posted if slots remain,
                // otherwise the round counts as failed.
                nativeFullState.cursor++;

                if (nativeFullState.cursor < nativeFullSlots.size()) {
                    AdAppHelper.getInstance(context).debugLog("FBN请求失败，请求下一个");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeFull();
                        }
                    });
                } else {
                    // 一轮失败
                    nativeFullState.failedRounds++;
                    AdAppHelper.getInstance(context).debugLog("FBN请求一轮结束");
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // 防止多次进入
                if (!slot.shown) {
                    // The first impression records showTime and then consumes the ad.
                    slot.showTime = System.currentTimeMillis();
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示",
                            "FB_FULL", slot.placementId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                            slot.placementId, "显示_FULL");
                    slot.shown = true;
                    // The impression consumes the ad: loaded is cleared, loadedCount drops and a
                    // refill is posted.
                    slot.loaded = false;
                    nativeFullState.cursor = 0;
                    nativeFullState.loadedCount--;

                    // 重新请求
                    AdAppHelper.getInstance(context).debugLog("FBN展示，重新请求");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeFull();
                        }
                    });
                }
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }

        };

        // The listener is attached through the load config of the new ad object.
        slot.nativeAd.loadAd(slot.nativeAd.buildLoadAdConfig()
                .withAdListener(slot.listener).build());

        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_FULL", slot.placementId);
    }

    // 加载位于slot的Native
    private void loadNativeSlot(final NativeAdSlot slot,
                                final boolean isForceRequestNative) {
        if (slot == null) {
            return;
        }

        long time = System.currentTimeMillis();
        slot.loading = true;
        // Clearing shown here lets a previously shown, unclicked ad pass isNativeSlotUsable again
        // while the replacement loads.
        slot.shown = false;
        slot.loadStartTime = time;
        nativeState.requesting = true;
        nativeState.requestTime = time;

        // A forced request also marks forceNativeState, which blocks loadNativeById until this
        // request's callback clears it.
        if (isForceRequestNative) {
            forceNativeState.requesting = true;
            AdAppHelper.getInstance(context).debugLog("Facebook原生溢出请求");
        }

        // The new ad stays in this local until onAdLoaded. If the request fails, the slot keeps
        // serving its old ad.
        final NativeAd nativeAd = new NativeAd(context, slot.placementId);

        slot.listener = new NativeAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                // A click on an ad that is no longer the slot's current one, for example one
                // replaced by a later load, does not mark the slot clicked.
                if (slot.nativeAd == nativeAd) {
                    slot.clicked = true;
                }
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击",
                        "FB_NATIVE", slot.placementId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_NATIVE",
                        "点击_" + slot.showPlacement, slot.placementId);

                if (stateListener != null) {
                    stateListener.onAdClick(AdType.FacebookNative,
                            slot.position);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeSlots.indexOf(slot) == -1) {
                    nativeSlots.add(slot);
                }

                // The replaced ad is destroyed before the new one takes its place.
                if (slot.nativeAd != null) {
                    slot.nativeAd.destroy();
                }

                slot.nativeAd = nativeAd;
                slot.loaded = true;
                slot.loading = false;
                slot.shown = false;
                slot.clicked = false;
                // useCount and boundHeight reset, so the new ad is handed out afresh and rebound
                // on the next getNativeView.
                slot.useCount = 0;
                slot.retryCount = 0;
                slot.errorCode = 0;
                slot.boundHeight = 0;
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功",
                        "FB_NATIVE", slot.placementId);
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, true);
                if (stateListener != null) {
                    stateListener.onAdLoaded(AdType.FacebookNative,
                            slot.position);
                }
                nativeState.loadedCount++;
                nativeState.requesting = false;
                nativeState.cursor = 0;

                if (isForceRequestNative) {
                    forceNativeState.requesting = false;
                }

                AdAppHelper.getInstance(context).debugLog("Facebook原生请求成功，重置");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, false);
                slot.errorCode = error.getErrorCode();
                if (slot.errorCode == 1002) {
                    // 找不到广告，一段时间（可配置）后再请求
                    failedLoadTimes.put(slot.placementId, System.currentTimeMillis());
                }
                // Only loading is cleared. loaded and the old ad stay, so an earlier ad remains
                // available after a failed refresh.
                slot.loading = false;
                if (stateListener != null) {
                    stateListener.onAdLoadFailed(AdType.FacebookNative,
                            slot.position, error.getErrorMessage());
                }
                nativeState.requesting = false;
                // A forced failure only releases the force lock; the round-robin cursor and
                // failedRounds are untouched.
                if (isForceRequestNative) {
                    forceNativeState.requesting = false;
                } else {
                    nativeState.cursor++;
                    if (nativeState.cursor < nativeSlots.size()) {
                        AdAppHelper.getInstance(context).debugLog(
                                "Facebook原生请求失败，请求下一个");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadNative();
                            }
                        });
                    } else {

                        nativeState.failedRounds++;
                        AdAppHelper.getInstance(context).debugLog(
                                "Facebook原生请求一轮结束");
                    }
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // 防止多次进入
                if (!slot.shown) {
                    slot.showTime = System.currentTimeMillis();
                    if (stateListener != null) {
                        stateListener.onAdOpen(AdType.FacebookNative,
                                slot.position);
                    }
                    // Records the native activity time in AdAppHelper on the first impression of
                    // each load.
                    AdAppHelper.getInstance(context).setLastNativeActiveTime();
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示",
                            "FB_NATIVE", slot.placementId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                            slot.placementId, "显示_NATIVE");
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_NATIVE",
                            "显示_" + slot.showPlacement, slot.placementId);
                    // The ad stays loaded after its impression so it can be reused under
                    // isNativeSlotUsable, but it leaves loadedCount, which lets loadNative fetch
                    // another ad.
                    slot.shown = true;
                    nativeState.cursor = 0;
                    nativeState.loadedCount--;

                    // 重新请求
                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook原生展示，重新请求");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNative();
                        }
                    });
                }
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }

        };

        // The request goes through the local ad; the slot switches to it only on success.
        nativeAd.loadAd(nativeAd.buildLoadAdConfig()
                .withAdListener(slot.listener).build());

        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_NATIVE", slot.placementId);
    }

    // 加载位于slot的原生banner
    private void loadNativeBannerSlot(final NativeAdSlot slot, long delay) {
        if (slot == null) {
            return;
        }

        long time = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = time;
        nativeBannerState.requesting = true;
        nativeBannerState.requestTime = time;

        // The new ad is kept local until onAdLoaded assigns it, so a failed request leaves the
        // slot's previous ad.
        final NativeAd nativeAd = new NativeAd(context, slot.placementId);

        slot.listener = new NativeAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                // Any click marks the slot clicked, and isNativeSlotUsable then rejects it until
                // the next load.
                slot.clicked = true;
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击",
                        "FB_BANNER", slot.placementId);

                if (stateListener != null) {
                    stateListener.onAdClick(AdType.FacebookNativeBanner,
                            slot.position);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeBannerSlots.indexOf(slot) == -1) {
                    nativeBannerSlots.add(slot);
                }
                // The slot switches to the new ad only here, and boundHeight is reset to force a
                // rebind on the next getter call.
                slot.nativeAd = nativeAd;
                slot.loaded = true;
                slot.loading = false;
                slot.shown = false;
                slot.clicked = false;
                slot.retryCount = 0;
                slot.errorCode = 0;
                slot.boundHeight = 0;

                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功",
                        "FB_BANNER", slot.placementId);
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, true);
                if (stateListener != null) {
                    stateListener.onAdLoaded(AdType.FacebookNativeBanner,
                            slot.position);
                }
                nativeBannerState.loadedCount++;
                nativeBannerState.requesting = false;
                nativeBannerState.cursor = 0;

                AdAppHelper.getInstance(context).debugLog("Facebook原生Banner请求成功，重置");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, false);
                slot.errorCode = error.getErrorCode();
                if (slot.errorCode == 1002) {
                    // 找不到广告，一段时间（可配置）后再请求
                    failedLoadTimes.put(slot.placementId, System.currentTimeMillis());
                }
                // Only loading is cleared on failure; loaded and the previous ad stay as they
                // were.
                slot.loading = false;
                if (stateListener != null) {
                    stateListener.onAdLoadFailed(AdType.FacebookNativeBanner,
                            slot.position, error.getErrorMessage());
                }
                nativeBannerState.requesting = false;
                nativeBannerState.cursor++;

                if (nativeBannerState.cursor < nativeBannerSlots.size()) {
                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook原生Banner请求失败，请求下一个");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeBanner();
                        }
                    });
                } else {
                    // 一轮失败
                    nativeBannerState.failedRounds++;
                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook原生Banner请求一轮结束");
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // 防止多次进入
                if (!slot.shown) {
                    slot.showTime = System.currentTimeMillis();
                    if (stateListener != null) {
                        stateListener.onAdOpen(AdType.FacebookNativeBanner,
                                slot.position);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示",
                            "FB_BANNER", slot.placementId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                            slot.placementId, "显示_BANNER");
                    slot.shown = true;
                    // The impression consumes the native banner: loaded is cleared and loadedCount
                    // drops before a refill is posted.
                    slot.loaded = false;
                    nativeBannerState.cursor = 0;
                    nativeBannerState.loadedCount--;

                    // 重新请求
                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook原生Banner展示，重新请求");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeBanner();
                        }
                    });
                }
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }

        };

        nativeAd.loadAd(nativeAd.buildLoadAdConfig()
                .withAdListener(slot.listener).build());

        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_BANNER", slot.placementId);
    }

    // 加载位于slot的NativeBannerAd
    private void loadNativeBannerAdSlot(final NativeBannerAdSlot slot, long delay) {
        if (slot == null) {
            return;
        }

        long time = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = time;
        nativeBannerAdState.requesting = true;
        nativeBannerAdState.requestTime = time;

        // The new ad is kept local until onAdLoaded, so a failed request leaves the slot's
        // previous ad.
        final NativeBannerAd nativeBannerAd = new NativeBannerAd(context, slot.placementId);

        slot.listener = new NativeAdListener() {
            @Override
            public void onAdClicked(Ad ad) {
                slot.clicked = true;
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击",
                        "FB_BANNER", slot.placementId);

                if (stateListener != null) {
                    stateListener.onAdClick(AdType.FacebookNativeBanner,
                            slot.position);
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                if (nativeBannerAdSlots.indexOf(slot) == -1) {
                    nativeBannerAdSlots.add(slot);
                }
                // The slot switches to the new ad here, and the reset boundHeight makes the next
                // getter rebind.
                slot.nativeBannerAd = nativeBannerAd;
                slot.loaded = true;
                slot.loading = false;
                slot.shown = false;
                slot.clicked = false;
                slot.retryCount = 0;
                slot.errorCode = 0;
                slot.boundHeight = 0;

                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功",
                        "FB_BANNER", slot.placementId);
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, true);
                if (stateListener != null) {
                    stateListener.onAdLoaded(AdType.FacebookNativeBanner,
                            slot.position);
                }
                nativeBannerAdState.loadedCount++;
                nativeBannerAdState.requesting = false;
                nativeBannerAdState.cursor = 0;

                AdAppHelper.getInstance(context).debugLog("Facebook原生Banner请求成功，重置");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.placementId, false);
                slot.errorCode = error.getErrorCode();
                if (slot.errorCode == 1002) {
                    // 找不到广告，一段时间（可配置）后再请求
                    failedLoadTimes.put(slot.placementId, System.currentTimeMillis());
                }
                // Only loading is cleared; loaded and the previous ad are left as they were.
                slot.loading = false;
                if (stateListener != null) {
                    stateListener.onAdLoadFailed(AdType.FacebookNativeBanner,
                            slot.position, error.getErrorMessage());
                }
                nativeBannerAdState.requesting = false;
                nativeBannerAdState.cursor++;

                if (nativeBannerAdState.cursor < nativeBannerAdSlots.size()) {
                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook原生Banner请求失败，请求下一个");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeBannerAd();
                        }
                    });
                } else {
                    // 一轮失败
                    nativeBannerAdState.failedRounds++;
                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook原生Banner请求一轮结束");
                }
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // 防止多次进入
                if (!slot.shown) {
                    slot.showTime = System.currentTimeMillis();
                    if (stateListener != null) {
                        stateListener.onAdOpen(AdType.FacebookNativeBanner,
                                slot.position);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示",
                            "FB_BANNER", slot.placementId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位",
                            slot.placementId, "显示_BANNER");
                    slot.shown = true;
                    // The impression consumes the ad: loaded is cleared, loadedCount drops and
                    // loadNativeBannerAd is posted.
                    slot.loaded = false;
                    nativeBannerAdState.cursor = 0;
                    nativeBannerAdState.loadedCount--;

                    // 重新请求
                    AdAppHelper.getInstance(context).debugLog(
                            "Facebook原生Banner展示，重新请求");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeBannerAd();
                        }
                    });
                }
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

            }

        };

        nativeBannerAd.loadAd(nativeBannerAd.buildLoadAdConfig()
                .withAdListener(slot.listener).build());

        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "FB_BANNER", slot.placementId);
    }

    //绑定NativeBannerAd视图
    private void bindNativeBannerAdView(NativeBannerAdSlot slot,int adPosition) {
        try {
            // Unregistering first detaches the ad from the views of an earlier bind before the
            // container is rebuilt.
            if (slot.nativeBannerAd != null) {
                slot.nativeBannerAd.unregisterView();
            }

            // 广告视图
            if (slot.container == null) {
                // The container is created once per slot and reused, so every caller that holds it
                // sees the new content.
                slot.container = new AdContainerView(context);
            }

            // Old children are removed before inflating, so each bind leaves exactly one ad layout
            // in the container.
            slot.container.removeAllViews();
            View adView = LayoutInflater.from(context).inflate(
                    R.layout.adsplugin_native_50_ad_layout, slot.container, false);
            slot.container.addView(adView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));

            NativeAdLayout adContainer = (NativeAdLayout) adView
                    .findViewById(R.id.ads_plugin_native_ad_container);

            // 内容面板（可在此设置颜色）
            View adUnit = adView
                    .findViewById(R.id.ads_plugin_native_ad_unit);

            AdAppHelper instance = AdAppHelper.getInstance(context);

            // Background and text colors come from static lists indexed by position. A position
            // beyond a list's length keeps the layout's defaults.
            if (AdAppHelper.NATIVE_BG_COLOR_LIST != null
                    && adPosition < AdAppHelper.NATIVE_BG_COLOR_LIST.length) {
                adUnit.setBackgroundColor(AdAppHelper.NATIVE_BG_COLOR_LIST[adPosition]);
            }

            // 文字颜色
            int textColor = Color.parseColor("#000000");
            // Text color is applied only when the list covers this position; otherwise the
            // layout's own color stays.
            boolean isTextColorSet = false;
            if (AdAppHelper.NATIVE_TEXT_COLOR_LIST != null
                    && adPosition < AdAppHelper.NATIVE_TEXT_COLOR_LIST.length) {
                textColor = AdAppHelper.NATIVE_TEXT_COLOR_LIST[adPosition];
                isTextColorSet = true;
            }

            // 绑定组件
            MediaView nativeAdIcon = (MediaView) adView
                    .findViewById(R.id.ads_plugin_native_ad_icon);
            TextView nativeAdTitle = (TextView) adView
                    .findViewById(R.id.ads_plugin_native_ad_title);
            MediaView nativeAdMedia = (MediaView) adView
                    .findViewById(R.id.ads_plugin_native_ad_media);

            // 绑定描述信息
            TextView nativeAdBody = (TextView) adView
                    .findViewById(R.id.ads_plugin_native_ad_body);
            Button nativeAdCallToAction = (Button) adView
                    .findViewById(R.id.ads_plugin_native_ad_call_to_action);

            if (nativeAdTitle != null) {
                nativeAdTitle.setText(slot.nativeBannerAd.getAdHeadline());
                if (isTextColorSet) {
                    nativeAdTitle.setTextColor(textColor);
                }
            }

            if (nativeAdBody != null) {
                String nativeAdBodyText = slot.nativeBannerAd.getAdBodyText();
                // A null or literal "null" body falls back to the untrimmed text. If that is also
                // null or "null", the layout's own text stays.
                if (nativeAdBodyText == null
                        || "null".equals(nativeAdBodyText)) {
                    nativeAdBodyText = slot.nativeBannerAd.getAdUntrimmedBodyText();
                }
                if (nativeAdBodyText != null && !nativeAdBodyText.equals("null")) {
                    nativeAdBody.setText(nativeAdBodyText);
                }
                if (isTextColorSet) {
                    nativeAdBody.setTextColor(textColor);
                }

                if (nativeAdBody instanceof MarqueeTextView) {
                    ((MarqueeTextView) nativeAdBody).startMarquee();
                }
            }

            if (nativeAdCallToAction != null) {
                nativeAdCallToAction.setText(slot.nativeBannerAd.getAdCallToAction());
            }

            // 点击UI背景设置
            int clickResourceId = instance.getNativeBackgroundResourceId();
            if (clickResourceId != -1 && adUnit != null) {
                adUnit.setBackgroundResource(clickResourceId);
            }

            if (nativeAdMedia != null) {
                // The 50-height layout shows no media for this kind; the icon view is passed to
                // registration instead.
                nativeAdMedia.setVisibility(View.GONE);
            }

            // Add adChoices icon (this code is optional)
            LinearLayout adChoicesContainer = (LinearLayout) adView
                    .findViewById(R.id.ads_plugin_ad_choices_container);
            if (adChoicesContainer != null) {
                adChoicesContainer.removeAllViews();
                // The options view is tied to this ad and the layout's NativeAdLayout, and
                // replaces any earlier one in the container.
                AdOptionsView adOptionsView = new AdOptionsView(context, slot.nativeBannerAd,
                        adContainer);
                adChoicesContainer.addView(adOptionsView);
            }

            // 注册可点击的View
            AdConfig config = AdAppHelper.getInstance(context).getConfig();
            // The draw must fall below clickRate: clickRate 70 registers clickable views for draws
            // 0 to 69, about 70% of binds.
            int clickBtnRate = new Random().nextInt(100);
            if (clickBtnRate < config.adControl.clickRate) {
                List<View> clickableViews = new ArrayList<View>();
                // Mode 1 limits clicks to the call-to-action, title and body. Other modes register
                // the container and icon without a view list.
                if (config.adControl.clickableViewsMode == 1) {
                    if (nativeAdCallToAction != null) {

                        clickableViews.add(nativeAdCallToAction);
                    }
                    if (nativeAdTitle != null) {
                        clickableViews.add(nativeAdTitle);
                    }
                    if (nativeAdBody != null) {
                        clickableViews.add(nativeAdBody);
                    }
                    slot.nativeBannerAd.registerViewForInteraction(slot.container, nativeAdIcon, clickableViews);
                } else {
                    slot.nativeBannerAd.registerViewForInteraction(slot.container, nativeAdIcon);
                }
            } else {
                // Otherwise the only view passed as clickable is the one with id
                // ads_plugin_ignore_btn.
                List<View> ignoreViews = new ArrayList<View>();
                ignoreViews.add(adView.findViewById(R.id.ads_plugin_ignore_btn));
                slot.nativeBannerAd.registerViewForInteraction(slot.container, nativeAdIcon, ignoreViews);
            }
            // Set last, so a bind that throws leaves boundHeight unchanged and the next getter
            // call retries the bind.
            slot.boundHeight = 50;
        } catch (Exception e) {
            // Failures are only logged, frame by frame, through debugLog. The caller still gets
            // the container in whatever state the bind reached.
            StackTraceElement[] trace = e.getStackTrace();
            if (trace != null) {
                for (StackTraceElement tp : trace) {
                    AdAppHelper.getInstance(context).debugLog(tp.toString());
                }
            }
        }
    }

    //绑定native视图
    private void bindNativeViewStyle(NativeAdSlot slot, int adPosition, int adHeight, NativeStyle nativeStyle) {
        try {
            if (slot.nativeAd != null) {
                slot.nativeAd.unregisterView();
            }

            // 广告视图
            if (slot.container == null) {
                slot.container = new AdContainerView(context);
            }

            slot.container.removeAllViews();
            // Default layout, kept for StyleNull heights without a match and for styles not
            // handled below.
            int layoutId = R.layout.adsplugin_native_match_parent_ad_layout;
            if (nativeStyle == NativeStyle.StyleNull) { // 默认样式按高度选择布局
                // Heights 50, -2, 80, 300, 180, 250 and 150 each pick a layout. Any other height,
                // for example 120 with StyleNull, keeps the match-parent layout.
                if (adHeight == 50) {
                    layoutId = R.layout.adsplugin_native_50_ad_layout;
                } else if (adHeight == -2) {
                    layoutId = R.layout.adsplugin_native_match_parent_ad_layout;
                } else if (adHeight == 80) {
                    layoutId = R.layout.adsplugin_native_80_ad_layout;
                } else if (adHeight == 300) {
                    layoutId = R.layout.adsplugin_native_300_ad_layout;
                } else if (adHeight == 180) {
                    layoutId = R.layout.adsplugin_native_180_ad_layout;
                } else if (adHeight == 250) {
                    layoutId = R.layout.adsplugin_native_250_ad_layout;
                } else if (adHeight == 150) {
                    layoutId = R.layout.adsplugin_native_150_ad_layout;
                }
            } else {
                // A custom style picks its layout whatever the height; a style not listed keeps
                // the default.
                switch (nativeStyle) {
                    case Style1:
                        layoutId = R.layout.adsplugin_native_for_game_1_facebook_layout;
                        break;
                    case Style2:
                        layoutId = R.layout.adsplugin_native_for_game_2_facebook_layout;
                        break;
                    case Style3:
                        layoutId = R.layout.adsplugin_native_for_game_3_facebook_layout;
                        break;
                    case Style4:
                        layoutId = R.layout.adsplugin_native_for_game_4_facebook_layout;
                        break;
                    case StyleForTranslate:
                        layoutId = R.layout.adsplugin_native_80_ad_layout_for_translate;
                        break;
                    default:
                        break;
                }
            }
            View adView = LayoutInflater.from(context).inflate(
                    layoutId, slot.container, false);
            // The height defaults to WRAP_CONTENT.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER);
            // A custom style uses adHeight in dp, so Style2 with 120 gives dpToPx(120). StyleNull
            // with -2 fills the parent.
            if (nativeStyle != NativeStyle.StyleNull) {
                // 自定义样式按给定高度展示
                params.height = ViewUtils.dpToPx(adHeight);
            } else if (adHeight == -2) {
                // 填满父布局
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }

            slot.container.addView(adView, params);

            NativeAdLayout adContainer = (NativeAdLayout) adView
                    .findViewById(R.id.ads_plugin_native_ad_container);

            // 内容面板（可在此设置颜色）
            View adUnit = adView
                    .findViewById(R.id.ads_plugin_native_ad_unit);

            AdAppHelper instance = AdAppHelper.getInstance(context);

            if (AdAppHelper.NATIVE_BG_COLOR_LIST != null
                    && adPosition < AdAppHelper.NATIVE_BG_COLOR_LIST.length) {
                adUnit.setBackgroundColor(AdAppHelper.NATIVE_BG_COLOR_LIST[adPosition]);
            }

            // 文字颜色
            int textColor = Color.parseColor("#000000");
            boolean isTextColorSet = false;
            if (AdAppHelper.NATIVE_TEXT_COLOR_LIST != null
                    && adPosition < AdAppHelper.NATIVE_TEXT_COLOR_LIST.length) {
                textColor = AdAppHelper.NATIVE_TEXT_COLOR_LIST[adPosition];
                isTextColorSet = true;
            }

            // 绑定组件
            MediaView nativeAdIcon = (MediaView) adView
                    .findViewById(R.id.ads_plugin_native_ad_icon);
            TextView nativeAdTitle = (TextView) adView
                    .findViewById(R.id.ads_plugin_native_ad_title);
            MediaView nativeAdMedia = (MediaView) adView
                    .findViewById(R.id.ads_plugin_native_ad_media);

            // 绑定描述信息
            TextView nativeAdBody = (TextView) adView
                    .findViewById(R.id.ads_plugin_native_ad_body);
            Button nativeAdCallToAction = (Button) adView
                    .findViewById(R.id.ads_plugin_native_ad_call_to_action);
            // The ignore button is optional in the layouts; every use below checks it for null.
            Button ignoreButton = (Button) adView.findViewById(R.id.ads_plugin_native_ad_call_to_action_ignore);

            // Heights 50 and 80 hide the icon even though it is still passed to registration.
            if (adHeight == 50 || adHeight == 80) {
                if (nativeAdIcon != null) {
                    // 小尺寸时隐藏icon
                    nativeAdIcon.setVisibility(View.GONE);
                }
            }

            if (nativeAdTitle != null) {
                nativeAdTitle.setText(slot.nativeAd.getAdHeadline());
                if (isTextColorSet) {
                    nativeAdTitle.setTextColor(textColor);
                }
            }

            if (nativeAdBody != null) {
                String nativeAdBodyText = slot.nativeAd.getAdBodyText();
                if (nativeAdBodyText == null
                        || "null".equals(nativeAdBodyText)) {
                    nativeAdBodyText = slot.nativeAd.getAdUntrimmedBodyText();
                }
                if (nativeAdBodyText != null && !nativeAdBodyText.equals("null")) {
                    nativeAdBody.setText(nativeAdBodyText);
                }
                if (isTextColorSet) {
                    nativeAdBody.setTextColor(textColor);
                }

                if (nativeAdBody instanceof MarqueeTextView) {
                    ((MarqueeTextView) nativeAdBody).startMarquee();
                }
            }

            if (nativeAdCallToAction != null) {
                // The call-to-action starts hidden with its text set; only the clickable-views
                // branch below makes it visible.
                nativeAdCallToAction.setVisibility(View.GONE);
                nativeAdCallToAction.setText(slot.nativeAd.getAdCallToAction());
            }

            if (ignoreButton != null) {
                ignoreButton.setText(slot.nativeAd.getAdCallToAction());
                // The ignore button gets the call-to-action text but stays hidden unless the touch
                // branch shows it.
                ignoreButton.setVisibility(View.GONE);
            }

            // 点击UI背景设置
            int clickResourceId = instance.getNativeBackgroundResourceId();
            if (clickResourceId != -1 && adUnit != null) {
                adUnit.setBackgroundResource(clickResourceId);
            }

            LinearLayout adChoicesContainer = (LinearLayout) adView
                    .findViewById(R.id.ads_plugin_ad_choices_container);
            if (adChoicesContainer != null) {
                adChoicesContainer.removeAllViews();
                AdOptionsView adOptionsView = new AdOptionsView(context, slot.nativeAd,
                        adContainer);
                adChoicesContainer.addView(adOptionsView);
            }

            AdConfig config = AdAppHelper.getInstance(context).getConfig();
            Random random = new Random();

            // 按配置的比例决定该广告位是否使用触摸规则
            boolean adsNeedTouch = false;
            // Touch rules apply only in mode 1. The first rule whose placementId equals this
            // slot's id decides, so a rule's placementId must be non-null.
            if (config.touchControl.mode == 1) {
                if (config.touchControl.rules != null) {
                    for (int i = 0; i < config.touchControl.rules.size(); i++) {
                        AdConfig.TouchRule model = config.touchControl.rules.get(i);
                        if (model.placementId.equals(slot.placementId)) {
                            // The rule applies when the draw exceeds rate: with rate 30, draws 31
                            // to 99 qualify, 69 of 100.
                            if (model.rate < random.nextInt(100)) {
                                adsNeedTouch = true;
                            }
                            break;
                        }
                    }
                }
            }
            // Without an ignore button in the layout, the touch rule is dropped and the normal
            // clickable setup is used.
            if (adsNeedTouch && ignoreButton != null) {
                List<View> ignoreViews = new ArrayList<View>();
                // A second draw above clickRate registers only the ignore view. Otherwise the
                // ignore button is shown and becomes the one clickable view. With clickRate 70,
                // draws 71 to 99, 29 of 100, take the first branch.
                if (random.nextInt(100) > config.adControl.clickRate) {
                    ignoreViews.add(adView.findViewById(R.id.ads_plugin_ignore_btn));
                    slot.nativeAd.registerViewForInteraction(slot.container, nativeAdMedia, nativeAdIcon, ignoreViews);
                } else {
                    ignoreButton.setVisibility(View.VISIBLE);
                    ignoreViews.add(ignoreButton);
                    slot.nativeAd.registerViewForInteraction(slot.container, nativeAdMedia, nativeAdIcon, ignoreViews);
                }
            } else {
                List<View> clickableViews = new ArrayList<View>();
                // Mode 1 shows the call-to-action and registers it as the only clickable view;
                // other modes use the SDK's default registration.
                if (config.adControl.clickableViewsMode == 1) {

                    if (nativeAdCallToAction != null) {
                        nativeAdCallToAction.setVisibility(View.VISIBLE);
                        clickableViews.add(nativeAdCallToAction);
                    }
                    slot.nativeAd.registerViewForInteraction(slot.container, nativeAdMedia, nativeAdIcon, clickableViews);

                } else {
                    slot.nativeAd.registerViewForInteraction(slot.container, nativeAdMedia, nativeAdIcon);
                }
            }

            // Recorded last, so getNativeView skips rebinding only after a complete bind with
            // these values.
            slot.boundHeight = adHeight;
            slot.boundStyle = nativeStyle;
        } catch (Exception e) {
            StackTraceElement[] trace = e.getStackTrace();
            if (trace != null) {
                for (StackTraceElement tp : trace) {
                    AdAppHelper.getInstance(context).debugLog(tp.toString());
                }
            }
        }
    }

    // 当前可用的全屏数量
    public int countFullReady(int position) {
        // Counts loaded slots at the position, without the blacklist filter used by the ready
        // checks.
        int count = 0;
        if (fullSlots != null) {
            for (int i = 0; i < fullSlots.size(); i++) {
                if (fullSlots.get(i).position == position) {
                    if (fullSlots.get(i).loaded) {

                        count++;
                    }
                }
            }
        }
        return count;
    }

    // 判断某类广告已加载数量是否达到上限
    public boolean isAdLimitReached(AdType type) {
        AdConfig config = AdAppHelper.getInstance(context).getConfig();

        // Type codes map to states: 5 banner, 6 native, 7 full, 8 native full (capped by
        // maxFullLoaded), 9 native banner and 20 video. Any other code returns false.
        switch (type.getType()) {
            case 5:
                if (bannerState.loadedCount < config.adControl.maxBannerLoaded) {
                    return false;
                }
                return true;
            case 6:
                if (nativeState.loadedCount < config.adControl.maxNativeLoaded) {
                    return false;
                }
                return true;
            case 7:
                if (fullState.loadedCount < config.adControl.maxFullLoaded) {
                    return false;
                }
                return true;
            case 8:
                if (nativeFullState.loadedCount < config.adControl.maxFullLoaded) {
                    return false;
                }
                return true;
            case 9:
                if (nativeBannerState.loadedCount < config.adControl.maxBannerLoaded) {
                    return false;
                }
                return true;
            case 20:
                if (videoState.loadedCount < config.adControl.maxVideoLoaded) {
                    return false;
                }
                return true;
            default:
                return false;
        }
    }
}
