/*
 * Loads, tracks and shows AdMob ads in eight formats: banner, banner-native, native-banner,
 * interstitial, native, native full-screen, rewarded video and app-open. The constructor turns the
 * config groups from AdAppHelper into slot lists, and each slot holds one ad unit id, its group
 * position, its index in the group and its load flags. Each loadX call requests at most one slot,
 * walking its list from the cursor kept in that format's AdStats. The SDK callbacks then update
 * the slot and counter and post the next loadX on the main handler. Readiness queries and the show
 * or get-view methods read the same flags and the helper's blacklist.
 */
package com.welvelio.adsplugin.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.activity.AdmobAdActivity;
import com.welvelio.adsplugin.ads.activity.LoadingActivity;
import com.welvelio.adsplugin.ads.entity.AdStatus;
import com.welvelio.adsplugin.ads.listener.AdStateListener;
import com.welvelio.adsplugin.ads.listener.RewardedListener;
import com.welvelio.adsplugin.utils.StepLogger;
import com.welvelio.adsplugin.utils.ViewUtils;
import com.welvelio.adsplugin.views.AdContainerView;
import com.welvelio.adsplugin.views.MarqueeTextView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdMobAdManager {
    /**
     * Used to build ad views, loaders and intents and to look up AdAppHelper. Activities are
     * started from it with FLAG_ACTIVITY_NEW_TASK, which lets a context that is not an Activity
     * start them.
     */
    private Context context;
    /**
     * Holds the errorCodeName text of the latest interstitial load failure, and is set to an empty
     * string whenever an interstitial loads.
     */
    private String lastErrorMessage;
    /**
     * One AdStats per format, shared by the rotation in loadX and by the SDK callbacks. cursor is
     * the next slot index to try, and requesting with requestTime tracks the one request in
     * flight. lastRoundTime marks when the last slot of a round was requested, loadedCount counts
     * ads held against the maxXLoaded caps, and failedRounds counts rounds in which every slot
     * failed.
     */
    private AdStats fullCounter;
    private AdStats nativeCounter;
    private AdStats videoCounter;
    private AdStats bannerCounter;
    private AdStats nativeBannerCounter;
    private AdStats bannerNativeCounter;
    private AdStats nativeFullCounter;
    private AdStats openAdCounter;

    /**
     * All flags start false, so every loadX returns at once until the matching setter turns its
     * format on. Clearing a flag only stops new requests; requests already sent still finish and
     * update their slots.
     */
    private boolean bannerEnabled;
    private boolean nativeEnabled;
    private boolean nativeBannerEnabled;
    private boolean bannerNativeEnabled;
    private boolean fullEnabled;
    private boolean nativeFullEnabled;
    private boolean videoEnabled;
    private boolean openAdEnabled;

    /**
     * Banner slots in config order, where position is the group index and index the order within
     * the group. The list order is the order loadBanner requests them in.
     */
    private ArrayList<BannerSlot> bannerSlots;
    /**
     * Native-banner slots use NativeSlot, so the same usability rule and inflation code as native
     * ads apply to them.
     */
    private ArrayList<NativeSlot> nativeBannerSlots;
    /**
     * Banner-native slots are BannerSlots that also carry a width and height. These are taken from
     * bannerNativeSizes at construction and fixed into the AdView when it is created.
     */
    private ArrayList<BannerSlot> bannerNativeSlots;

    /**
     * Native full-screen slots; refreshAdLists keeps only the first loaded one when it rebuilds
     * this list.
     */
    private ArrayList<NativeFullSlot> nativeFullSlots;
    /**
     * Interstitial slots. If refreshAdLists drops a slot while its request is in flight,
     * loadFullAd's onAdLoaded adds it back.
     */
    private ArrayList<FullSlot> fullSlots;
    /**
     * Native slots. Unlike the other formats, loadNative can request a loaded native slot again
     * once isNativeAdUsable rejects it.
     */
    private ArrayList<NativeSlot> nativeSlots;
    /**
     * A single slot serves all rewarded-video ids. It holds one RewardedVideoAd instance and one
     * set of flags, and the video cursor indexes its adUnitIds list instead of a slot list.
     */
    private VideoSlot videoSlot;

    /**
     * App-open slots. Unlike the other slot lists, they are built from openAdGroups without
     * registering their ids through setFirstLoadAdStates.
     */
    private ArrayList<OpenAdSlot> openAdSlots;
    /**
     * Stays -1 until the first interstitial request; loadFullAd then stores that request's start
     * time here once.
     */
    private long firstFullTime = -1;

    /**
     * Receives onReward and onRewardCancel from the video listener. It may stay null, and each
     * call site checks for null.
     */
    private RewardedListener rewardedListener;
    /**
     * Receives request, load, failure, open, click and close events for every format. The SDK
     * listeners read this field at the moment they fire, so a listener set later also gets events
     * from requests started earlier.
     */
    private AdStateListener adStateListener;

    /**
     * Bound to the main looper. Follow-up loads are posted here instead of being called inline, so
     * they run after the current SDK callback has finished updating the counters.
     */
    private Handler mainHandler;
    /**
     * Placement tag of the most recent interstitial show, shared by all interstitial slots.
     * onAdOpened and the click logging read it, so a later show overwrites the tag an earlier open
     * would have logged.
     */
    private String fullPlacement = "";
    /**
     * Placement tag of the latest video show. It is set just before show() so that
     * onRewardedVideoAdOpened can report and log it.
     */
    private String videoPlacement = "";
    /**
     * Only requesting is used: it is raised for the length of a preload request.
     */
    private AdStats fullPreloadState;
    /**
     * Its requesting flag is checked by loadNativeById and cleared when a native preload request
     * answers.
     */
    private AdStats nativePreloadState;

    /**
     * Every counter is built before the config is touched, so the counters exist even if reading
     * the config fails. Slot lists for each format are then built in a fixed order inside one try
     * block, and the main handler is created last, outside it.
     */
    public AdMobAdManager(Context context) {
        this.context = context;
        fullCounter = new AdStats();
        nativeCounter = new AdStats();
        videoCounter = new AdStats();
        bannerCounter = new AdStats();
        nativeBannerCounter = new AdStats();
        bannerNativeCounter = new AdStats();
        nativeFullCounter = new AdStats();
        openAdCounter = new AdStats();
        fullPreloadState = new AdStats();
        nativePreloadState = new AdStats();

        StepLogger.log("步骤2.1.1.1：Ad对象初始化-AdMob-new对象-开始");
        try {
            // Read once for the whole construction. refreshAdLists re-reads the config later to
            // rebuild the interstitial, native, native-full, video and open-ad lists.
            AdConfig config = AdAppHelper.getInstance(context).getConfig();

            // Each list is filled in a local and assigned to its field only when complete, so an
            // exception never leaves a half-filled list in a field.
            ArrayList<BannerSlot> bannerSlotsTemp = new ArrayList<>();
            StepLogger.log("步骤2.1.1.1.1：Ad对象初始化-AdMob-new对象-banner-开始");
            // Groups are flattened in order. Example: bannerGroups [[a, b], [c]] yields a
            // (position 0, index 0), b (0, 1) and c (1, 0), and loadBanner requests them in that
            // order.
            for (int i = 0; i < config.bannerGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.bannerGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    BannerSlot slot = new BannerSlot();
                    // Every id is registered with the helper before any request. The load
                    // callbacks later report the outcome through uploadFirstLoadAdStates with true
                    // or false.
                    AdAppHelper.getInstance(this.context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;
                    bannerSlotsTemp.add(slot);
                }
            }
            bannerSlots = bannerSlotsTemp;
            StepLogger.log("步骤2.1.1.1.1：Ad对象初始化-AdMob-new对象-banner-结束");

            ArrayList<BannerSlot> bannerNativeSlotsTemp = new ArrayList<>();
            StepLogger.log("步骤2.1.1.1.2：Ad对象初始化-AdMob-new对象-BannerNative-开始");
            for (int i = 0; i < config.bannerNativeGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.bannerNativeGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    BannerSlot slot = new BannerSlot();
                    AdAppHelper.getInstance(this.context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    // The size is picked by the slot's index within its group, not by the group,
                    // because pos is read before it is incremented. Example: sizes [(320, 50),
                    // (300, 250)] give index 0 a 320 by 50 size and index 1 a 300 by 250 size;
                    // minValue becomes the width and maxValue the height. Slots whose index is
                    // past the end of the size list keep width and height 0.
                    if (pos < config.bannerNativeSizes.size()) {
                        AdSlotRange size = config.bannerNativeSizes.get(pos);
                        slot.width = size.minValue;
                        slot.height = size.maxValue;
                    }
                    slot.index = pos++;
                    bannerNativeSlotsTemp.add(slot);
                }
            }
            bannerNativeSlots = bannerNativeSlotsTemp;
            StepLogger.log("步骤2.1.1.1.2：Ad对象初始化-AdMob-new对象-BannerNative-结束");

            ArrayList<NativeSlot> nativeBannerSlotsTemp = new ArrayList<>();
            StepLogger.log("步骤2.1.1.1.3：Ad对象初始化-AdMob-new对象-NativeBanner-开始");
            for (int i = 0; i < config.nativeBannerGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.nativeBannerGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    NativeSlot slot = new NativeSlot();
                    AdAppHelper.getInstance(this.context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;
                    nativeBannerSlotsTemp.add(slot);
                }
            }
            nativeBannerSlots = nativeBannerSlotsTemp;
            StepLogger.log("步骤2.1.1.1.3：Ad对象初始化-AdMob-new对象-NativeBanner-结束");

            ArrayList<FullSlot> fullSlotsTemp = new ArrayList<>();
            StepLogger.log("步骤2.1.1.1.4：Ad对象初始化-AdMob-new对象-全屏-开始");
            for (int i = 0; i < config.fullGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.fullGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    FullSlot slot = new FullSlot();
                    AdAppHelper.getInstance(this.context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;
                    fullSlotsTemp.add(slot);
                }
            }
            fullSlots = fullSlotsTemp;
            StepLogger.log("步骤2.1.1.1.4：Ad对象初始化-AdMob-new对象-全屏-结束");

            ArrayList<NativeSlot> nativeSlotsTemp = new ArrayList<>();
            StepLogger.log("步骤2.1.1.1.5：Ad对象初始化-AdMob-new对象-native-开始");
            for (int i = 0; i < config.nativeGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.nativeGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    NativeSlot slot = new NativeSlot();
                    AdAppHelper.getInstance(this.context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;
                    nativeSlotsTemp.add(slot);
                }
            }
            nativeSlots = nativeSlotsTemp;
            StepLogger.log("步骤2.1.1.1.5：Ad对象初始化-AdMob-new对象-native-结束");

            ArrayList<NativeFullSlot> nativeFullSlotsTemp = new ArrayList<>();
            StepLogger.log("步骤2.1.1.1.6：Ad对象初始化-AdMob-new对象-native全屏-开始");
            for (int i = 0; i < config.nativeFullGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.nativeFullGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    NativeFullSlot slot = new NativeFullSlot();
                    AdAppHelper.getInstance(this.context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;
                    nativeFullSlotsTemp.add(slot);
                }
            }
            nativeFullSlots = nativeFullSlotsTemp;
            StepLogger.log("步骤2.1.1.1.6：Ad对象初始化-AdMob-new对象-native全屏-结束");

            // Video ids from every group go into one flat list with no position or index, so the
            // video queries and show-at methods cannot tell groups apart.
            videoSlot = new VideoSlot();
            videoSlot.adUnitIds = new ArrayList<String>();
            StepLogger.log("步骤2.1.1.1.7：Ad对象初始化-AdMob-new对象-video-开始");
            for (int j = 0; j < config.videoGroups.size(); j++) {
                AdSlotGroup adSlotGroup = config.videoGroups.get(j);
                for (String adid : adSlotGroup.ids) {
                    videoSlot.adUnitIds.add(adid);
                }
            }
            StepLogger.log("步骤2.1.1.1.7：Ad对象初始化-AdMob-new对象-video-结束");
            // Built like the other lists, with position as the group index and index as the order
            // in the group. These ids are not passed to setFirstLoadAdStates.
            ArrayList<OpenAdSlot> openAdSlotsTemp = new ArrayList<>();
            for (int i = 0; i < config.openAdGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.openAdGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    OpenAdSlot slot = new OpenAdSlot();
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;
                    openAdSlotsTemp.add(slot);
                }
            }
            openAdSlots = openAdSlotsTemp;
        } catch (Exception e) {
            StepLogger.log("步骤2.1.1.1：Ad对象初始化-AdMob-new对象-失败原因(" + e.getMessage() + ")");
        }
        // Created outside the try, so posting follow-up loads still works when the slot lists
        // could not be built.
        mainHandler = new Handler(Looper.getMainLooper());
        StepLogger.log("步骤2.1.1.1：Ad对象初始化-AdMob-new对象-结束");
    }

    /**
     * Opens the loading screen in a new task, which is needed because context is not required to
     * be an Activity.
     */
    private void startLoadingActivity() {
        Intent intent = new Intent(context, LoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Hands the first native slot that passes isNativeReadyAt, at its own position and index, to
     * AdmobAdActivity and starts the activity. It does nothing if no slot is ready, and it starts
     * at most one activity per call.
     */
    public void launchNativeAd() {
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot nativeSlot = nativeSlots.get(i);
            if (!isNativeReadyAt(nativeSlot.position, nativeSlot.index, false)) {
                continue;
            }
            // Clearing loaded first keeps readiness checks and later launches from offering the
            // same ad again while it is on screen.
            nativeSlot.loaded = false;
            // The ad and its identifiers go into static fields of AdmobAdActivity rather than
            // intent extras. They are assigned before startActivity, and the next launch or native
            // full-screen show overwrites them.
            AdmobAdActivity.nativeAd = nativeSlot.nativeAd;
            AdmobAdActivity.adUnitId = nativeSlot.adUnitId;
            AdmobAdActivity.position = nativeSlot.position;
            AdmobAdActivity.index = nativeSlot.index;
            Intent intent = new Intent(context, AdmobAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            break;
        }
    }

    /**
     * Each enable setter only stores the flag and neither starts nor cancels loading. A newly
     * enabled format begins loading at its next loadX call.
     */
    public void setBannerEnabled(boolean b) {
        bannerEnabled = b;
    }

    public void setFullEnabled(boolean b) {
        fullEnabled = b;
    }

    public void setNativeEnabled(boolean b) {
        nativeEnabled = b;
    }

    public void setNativeBannerEnabled(boolean b) {
        nativeBannerEnabled = b;
    }

    public void setBannerNativeEnabled(boolean b) {
        bannerNativeEnabled = b;
    }

    public void setNativeFullEnabled(boolean b) {
        nativeFullEnabled = b;
    }

    public void setOpenAdEnabled(boolean b) {
        openAdEnabled = b;
    }

    public void setVideoEnabled(boolean b) {
        videoEnabled = b;
    }

    /**
     * True if any native full-screen slot is loaded and its id is not blacklisted. False when the
     * list is null or empty.
     */
    public boolean isNativeFullReady() {
        if (nativeFullSlots != null) {
            for (int i = 0; i < nativeFullSlots.size(); i++) {
                NativeFullSlot slot = nativeFullSlots.get(i);
                if (isNativeFullAvailable(slot)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs both a held AppOpenAd and the loaded flag. Unlike the other readiness checks, this one
     * does not consult the blacklist.
     */
    public boolean isOpenAdReady() {
        if (openAdSlots != null) {
            for (int i = 0; i < openAdSlots.size(); i++) {
                OpenAdSlot slot = openAdSlots.get(i);
                if (slot.appOpenAd != null && slot.loaded) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The RewardedVideoAd instance is created by the first loadVideoRequest, so this stays false
     * until video loading has started at least once.
     */
    public boolean isVideoReady() {
        if (videoSlot != null && videoSlot.rewardedVideoAd != null) {
            return isVideoAvailable(videoSlot);
        }
        return false;
    }

    /**
     * Requests at most one banner per call. The checks run in this order: a non-empty list, the
     * enable flag, app quit, the round wait, the request timeout, the load cap and the
     * failed-round limit. Any of them can end the call without a request. The callbacks and
     * getBannerView call this method again themselves.
     */
    public void loadBanner() {
        if (bannerSlots == null || bannerSlots.size() == 0) {
            return;
        }

        if (!bannerEnabled) {
            return;
        }
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }

        // The config is read on every call, so changed limits and intervals apply at the next call
        // without rebuilding anything.
        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        // A cursor at or past the end means the last round ran out of slots. A new round starts
        // only once roundIntervalSeconds has passed since the last slot was requested. Example:
        // roundIntervalSeconds = 60 and lastRoundTime 45 000 ms ago → return; at 61 000 ms the cursor
        // goes back to 0.
        if (bannerCounter.cursor >= bannerSlots.size()) {
            if (System.currentTimeMillis() - bannerCounter.lastRoundTime < 1000 * config.adControl.roundIntervalSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMobBanner一轮结束，重新请求");
            bannerCounter.cursor = 0;
        }

        // requesting stays set until the SDK reports a load or a failure. If no answer arrives within
        // requestTimeoutSeconds, the cursor moves on and wraps with the modulo: with 3 slots a cursor
        // of 2 becomes 0. The old request is not cancelled, so its slot keeps loading set and is
        // skipped until it answers.
        if (bannerCounter.requesting) {
            if (System.currentTimeMillis() - bannerCounter.requestTime < 1000 * config.adControl.requestTimeoutSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMobBanner请求超时，请求下一个");
            bannerCounter.cursor = (++bannerCounter.cursor) % bannerSlots.size();
        }

        // loadedCount counts successful loads minus closes or impressions. Once it reaches maxBannerLoaded,
        // no further banners are requested.
        if (bannerCounter.loadedCount >= config.adControl.maxBannerLoaded) {
            return;
        }
        // failedRounds counts rounds in which every slot failed. At maxFailedRounds loading stops
        // until resetRetryCounters sets it back to 0.
        if (bannerCounter.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }

        // Scans forward from the cursor only and never wraps within one call. Example: slots [A
        // loaded, B, C] with cursor 0 request B and leave the cursor at 1. If every remaining slot
        // is loaded, loading or has an empty id, nothing is sent and the cursor stays where it
        // was.
        for (int index = bannerCounter.cursor; index < bannerSlots.size(); index++) {
            BannerSlot slot = bannerSlots.get(index);
            if (slot.loaded || slot.loading) {
                continue;
            }
            // Slots with an empty id are passed over, and the cursor is not moved onto them.
            if (!TextUtils.isEmpty(slot.adUnitId)) {
                loadBannerAd(slot, 0);
                bannerCounter.cursor = index;
                // Requesting the last slot in the list stamps lastRoundTime, which the
                // round-interval check at the top measures from.
                if (index >= bannerSlots.size() - 1) {
                    bannerCounter.lastRoundTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Same rotation as loadBanner for banner-native slots; the load cap here is maxNativeLoaded, not
     * maxBannerLoaded.
     */
    public void loadBannerNative() {
        if (bannerNativeSlots == null || bannerNativeSlots.size() == 0) {
            return;
        }

        if (!bannerNativeEnabled) {
            return;
        }
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }

        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        if (bannerNativeCounter.cursor >= bannerNativeSlots.size()) {
            if (System.currentTimeMillis() - bannerNativeCounter.lastRoundTime < 1000 * config.adControl.roundIntervalSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMobBannerNative一轮结束，重新请求");
            bannerNativeCounter.cursor = 0;
        }

        if (bannerNativeCounter.requesting) {
            if (System.currentTimeMillis() - bannerNativeCounter.requestTime < 1000 * config.adControl.requestTimeoutSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMobBannerNative请求超时，请求下一个");
            bannerNativeCounter.cursor = (++bannerNativeCounter.cursor) % bannerNativeSlots.size();
        }

        if (bannerNativeCounter.loadedCount >= config.adControl.maxNativeLoaded) {
            return;
        }
        if (bannerNativeCounter.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }

        // Width and height come from the constructor's size lookup and are fixed into the AdView
        // the first time the slot is requested.
        for (int index = bannerNativeCounter.cursor; index < bannerNativeSlots.size(); index++) {
            BannerSlot slot = bannerNativeSlots.get(index);
            if (slot.loaded || slot.loading) {
                continue;
            }
            if (!TextUtils.isEmpty(slot.adUnitId)) {
                loadBannerNativeAd(slot, 0);
                bannerNativeCounter.cursor = index;
                if (index >= bannerNativeSlots.size() - 1) {
                    bannerNativeCounter.lastRoundTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Same rotation as loadBanner for interstitial slots, capped by maxFullLoaded.
     */
    public void loadFull() {
        if (fullSlots == null || fullSlots.size() == 0) {
            return;
        }

        if (!fullEnabled) {
            return;
        }
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }

        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        if (fullCounter.cursor >= fullSlots.size()) {
            if (System.currentTimeMillis() - fullCounter.lastRoundTime < 1000 * config.adControl.roundIntervalSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMob全屏一轮结束，重新请求");
            fullCounter.cursor = 0;
        }

        if (fullCounter.requesting) {
            if (System.currentTimeMillis() - fullCounter.requestTime < 1000 * config.adControl.requestTimeoutSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMob全屏请求超时，请求下一个");
            fullCounter.cursor = (++fullCounter.cursor) % fullSlots.size();
        }

        if (fullCounter.loadedCount >= config.adControl.maxFullLoaded) {
            return;
        }
        if (fullCounter.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }

        int index = fullCounter.cursor;
        for (; index < fullSlots.size(); index++) {
            FullSlot slot = fullSlots.get(index);
            if (slot.loaded || slot.loading) {
                continue;
            }
            if (!TextUtils.isEmpty(slot.adUnitId)) {
                // Passing false makes a failure advance the cursor and count toward failed rounds,
                // unlike a loadFullById preload.
                loadFullAd(slot, false);
                fullCounter.cursor = index;
                if (index >= fullSlots.size() - 1) {
                    fullCounter.lastRoundTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Same rotation as loadBanner for native slots, capped by maxNativeLoaded. A loaded slot is not
     * skipped outright. It is requested again once isNativeAdUsable rejects it: when it is
     * clicked, or shown and past both its reuse limit and its switch time.
     */
    public void loadNative() {
        if (nativeSlots == null || nativeSlots.size() == 0) {
            return;
        }

        if (!nativeEnabled) {
            return;
        }
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }

        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        if (nativeCounter.cursor >= nativeSlots.size()) {
            if (System.currentTimeMillis() - nativeCounter.lastRoundTime < 1000 * config.adControl.roundIntervalSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMob原生一轮结束，重新请求");
            nativeCounter.cursor = 0;
        }

        if (nativeCounter.requesting) {
            if (System.currentTimeMillis() - nativeCounter.requestTime < 1000 * config.adControl.requestTimeoutSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMob原生请求超时，请求下一个");
            nativeCounter.cursor = (++nativeCounter.cursor) % nativeSlots.size();
        }

        if (nativeCounter.loadedCount >= config.adControl.maxNativeLoaded) {
            return;
        }
        if (nativeCounter.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }
        for (int index = nativeCounter.cursor; index < nativeSlots.size(); index++) {
            NativeSlot slot = nativeSlots.get(index);
            if (slot.loading) {
                continue;
            }
            if (!TextUtils.isEmpty(slot.adUnitId)) {
                // Example: with a reuse limit of 3, take a shown slot with reuseCount 3 and a
                // switch interval of 30 000. If its impression was 40 000 ms ago, it fails the
                // check and is requested again. If its impression was 20 000 ms ago, it is still
                // usable and is skipped.
                if (isNativeAdUsable(slot, false, false)) {
                    continue;
                }
                // false marks a regular request, so a failure moves the cursor on and counts
                // toward maxFailedRounds.
                loadNativeAd(slot, false);
                nativeCounter.cursor = index;
                if (index >= nativeSlots.size() - 1) {
                    nativeCounter.lastRoundTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Same rotation as loadBanner for native-banner slots, capped by maxBannerLoaded. Loaded slots are
     * skipped before the usability check.
     */
    public void loadNativeBanner() {
        if (nativeBannerSlots == null || nativeBannerSlots.size() == 0) {
            return;
        }

        if (!nativeBannerEnabled) {
            return;
        }
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }

        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        if (nativeBannerCounter.cursor >= nativeBannerSlots.size()) {
            if (System.currentTimeMillis() - nativeBannerCounter.lastRoundTime < 1000 * config.adControl.roundIntervalSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMob原生Banner一轮结束，重新请求");
            nativeBannerCounter.cursor = 0;
        }

        if (nativeBannerCounter.requesting) {
            if (System.currentTimeMillis() - nativeBannerCounter.requestTime < 1000 * config.adControl.requestTimeoutSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMob原生Banner请求超时，请求下一个");
            nativeBannerCounter.cursor = (++nativeBannerCounter.cursor) % nativeBannerSlots.size();
        }

        if (nativeBannerCounter.loadedCount >= config.adControl.maxBannerLoaded) {
            return;
        }
        if (nativeBannerCounter.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }
        for (int index = nativeBannerCounter.cursor; index < nativeBannerSlots.size(); index++) {
            NativeSlot slot = nativeBannerSlots.get(index);
            if (slot.loaded || slot.loading) {
                continue;
            }
            if (!TextUtils.isEmpty(slot.adUnitId)) {
                if (isNativeAdUsable(slot, false, false)) {
                    continue;
                }
                // Each call builds a fresh AdLoader. The slot keeps only the ad that is delivered,
                // not the loader.
                loadNativeBannerAdRequest(slot, 0);
                nativeBannerCounter.cursor = index;
                if (index >= nativeBannerSlots.size() - 1) {
                    nativeBannerCounter.lastRoundTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Same rotation as loadBanner for native full-screen slots, capped by maxFullLoaded.
     */
    public void loadNativeFull() {
        if (nativeFullSlots == null || nativeFullSlots.size() == 0) {
            return;
        }

        if (!nativeFullEnabled) {
            return;
        }
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }

        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        if (nativeFullCounter.cursor >= nativeFullSlots.size()) {
            if (System.currentTimeMillis() - nativeFullCounter.lastRoundTime < 1000 * config.adControl.roundIntervalSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMobNativeFull一轮结束，重新请求");
            nativeFullCounter.cursor = 0;
        }

        if (nativeFullCounter.requesting) {
            if (System.currentTimeMillis() - nativeFullCounter.requestTime < 1000 * config.adControl.requestTimeoutSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMobNativeFull原生请求超时，请求下一个");
            nativeFullCounter.cursor = (++nativeFullCounter.cursor) % nativeFullSlots.size();
        }

        if (nativeFullCounter.loadedCount >= config.adControl.maxFullLoaded) {
            return;
        }
        if (nativeFullCounter.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }
        for (int index = nativeFullCounter.cursor; index < nativeFullSlots.size(); index++) {
            NativeFullSlot slot = nativeFullSlots.get(index);
            if (slot.loaded || slot.loading) {
                continue;
            }
            if (!TextUtils.isEmpty(slot.adUnitId)) {
                // A new AdLoader is built for every native full-screen request, so no loader from
                // an earlier request on the slot is reused.
                loadNativeFullAd(slot, 0);
                nativeFullCounter.cursor = index;
                if (index >= nativeFullSlots.size() - 1) {
                    nativeFullCounter.lastRoundTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Same rotation for open-ad slots. It uses the maxFullLoaded value but keeps its own counter.
     */
    public void loadOpenAd() {
        if (openAdSlots == null || openAdSlots.size() == 0) {
            return;
        }

        if (!openAdEnabled) {
            return;
        }
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }

        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        if (openAdCounter.cursor >= openAdSlots.size()) {
            if (System.currentTimeMillis() - openAdCounter.lastRoundTime < 1000 * config.adControl.roundIntervalSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMobOpenAd一轮结束，重新请求");
            openAdCounter.cursor = 0;
        }

        if (openAdCounter.requesting) {
            if (System.currentTimeMillis() - openAdCounter.requestTime < 1000 * config.adControl.requestTimeoutSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMobOpenAd请求超时，请求下一个");
            openAdCounter.cursor = (++openAdCounter.cursor) % openAdSlots.size();
        }

        if (openAdCounter.loadedCount >= config.adControl.maxFullLoaded) {
            return;
        }
        if (openAdCounter.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }

        int index = openAdCounter.cursor;
        for (; index < openAdSlots.size(); index++) {
            OpenAdSlot slot = openAdSlots.get(index);
            if (slot.loaded || slot.loading) {
                continue;
            }
            if (!TextUtils.isEmpty(slot.adUnitId)) {
                // The request goes through AppOpenAd.load with the slot's stored callback, which
                // is created on the slot's first request.
                loadOpenAdRequest(slot);
                openAdCounter.cursor = index;
                if (index >= openAdSlots.size() - 1) {
                    openAdCounter.lastRoundTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    /**
     * Rotates through the flat video id list with the same checks as loadBanner, capped by
     * maxVideoLoaded. All ids share one slot and one RewardedVideoAd, so only one video is
     * requested or held at a time.
     */
    public void loadVideo() {
        if (videoSlot == null || videoSlot.adUnitIds == null || videoSlot.adUnitIds.size() == 0) {
            return;
        }

        if (!videoEnabled) {
            return;
        }
        if (AdAppHelper.getInstance(context).isAppQuit()) {
            return;
        }

        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        if (videoCounter.cursor >= videoSlot.adUnitIds.size()) {
            if (System.currentTimeMillis() - videoCounter.lastRoundTime < 1000 * config.adControl.roundIntervalSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMob视频一轮结束，重新请求");
            videoCounter.cursor = 0;
        }

        if (videoCounter.requesting) {
            if (System.currentTimeMillis() - videoCounter.requestTime < 1000 * config.adControl.requestTimeoutSeconds) {
                return;
            }
            AdAppHelper.getInstance(context).debugLog("AdMob视频请求超时，请求下一个");
            videoCounter.cursor = (++videoCounter.cursor) % videoSlot.adUnitIds.size();
        }

        if (videoCounter.loadedCount >= config.adControl.maxVideoLoaded) {
            return;
        }
        if (videoCounter.failedRounds >= config.adControl.maxFailedRounds) {
            return;
        }

        int index = videoCounter.cursor;
        for (; index < videoSlot.adUnitIds.size(); index++) {
            String id = videoSlot.adUnitIds.get(index);
            // The check is made on the single shared slot, not on the id. While a video is loaded
            // or loading, every id is skipped and the call sends nothing. Example: with one video
            // loaded and cursor 0, the loop runs through all ids and returns without a request.
            if (videoSlot.loaded || videoSlot.loading) {
                continue;
            }
            if (!TextUtils.isEmpty(id)) {
                // loadVideoRequest stores this id in videoSlot.adUnitId. The callbacks, the
                // blacklist check and the logs then use it.
                loadVideoRequest(id, 0);
                videoCounter.cursor = index;
                if (index >= videoSlot.adUnitIds.size() - 1) {
                    videoCounter.lastRoundTime = System.currentTimeMillis();
                }
                break;
            }
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * Rebuilds the interstitial, native, native full-screen and open-ad slot lists from the
     * current config, keeping loaded slots so their ads survive, and replaces the video id list.
     * The banner, banner-native and native-banner lists are left as they are. Counters are not
     * touched. A cursor past the end of a shorter new list makes the next loadX treat the round as
     * finished, and rotation resumes once roundIntervalSeconds have passed since lastRoundTime.
     */
    public void refreshAdLists() {
        try {
            // Any exception silently ends the rebuild where it happened. Lists already replaced
            // keep their new contents, and the rest keep their old ones.
            AdConfig config = AdAppHelper.getInstance(context).getConfig();

            ArrayList<FullSlot> newFullSlots = new ArrayList<>();
            // Loaded slots go in first, so they come before the new slots in rotation order. Slots
            // still loading are not kept; their load callbacks add them back if the ad arrives.
            for (FullSlot slot : fullSlots) {
                if (slot.loaded) {
                    AdAppHelper.getInstance(context).debugLog("Reuse Full Ad, position=" + slot.position + ", index=" + slot.index + ", id=" + slot.adUnitId);
                    newFullSlots.add(slot);
                }
            }
            for (int i = 0; i < config.fullGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.fullGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    FullSlot slot = new FullSlot();
                    AdAppHelper.getInstance(context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;

                    // A config entry is skipped only when a kept slot has the same id, position
                    // and index. Example: with a kept slot X at (0, 0) and config still listing X
                    // at group 0 index 0, no new slot is made. If config now lists X at index 1, a
                    // second slot for X is added.
                    boolean contains = false;
                    for (FullSlot slotTemp : newFullSlots) {
                        if (slotTemp.adUnitId.equals(slot.adUnitId)
                                && slotTemp.position == slot.position
                                && slotTemp.index == slot.index) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        newFullSlots.add(slot);
                    }
                }
            }
            fullSlots = newFullSlots;


            ArrayList<NativeSlot> newNativeSlots = new ArrayList<>();
            for (NativeSlot slot : nativeSlots) {
                if (slot.loaded) {
                    AdAppHelper.getInstance(context).debugLog("Reuse Native Ad, position=" + slot.position + ", index=" + slot.index + ", id=" + slot.adUnitId);
                    newNativeSlots.add(slot);
                }
            }
            for (int i = 0; i < config.nativeGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.nativeGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    NativeSlot slot = new NativeSlot();
                    AdAppHelper.getInstance(context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;

                    boolean contains = false;
                    for (NativeSlot slotTemp : newNativeSlots) {
                        if (slotTemp.adUnitId.equals(slot.adUnitId)
                                && slotTemp.position == slot.position
                                && slotTemp.index == slot.index) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        newNativeSlots.add(slot);
                    }
                }
            }
            nativeSlots = newNativeSlots;

            ArrayList<NativeFullSlot> newNativeFullSlots = new ArrayList<>();
            // Only the first loaded native-full slot is kept; any other loaded native-full slot is
            // left out of the new list and of the loaded count.
            for (NativeFullSlot slot : nativeFullSlots) {
                if (slot.loaded) {
                    if (!newNativeFullSlots.isEmpty()) {
                        nativeFullCounter.loadedCount--;
                        continue;
                    }
                    newNativeFullSlots.add(slot);
                }
            }
            for (int i = 0; i < config.nativeFullGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.nativeFullGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    NativeFullSlot slot = new NativeFullSlot();
                    AdAppHelper.getInstance(context).setFirstLoadAdStates(adid);
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;

                    boolean contains = false;
                    for (NativeFullSlot slotTemp : newNativeFullSlots) {
                        if (slotTemp.adUnitId.equals(slot.adUnitId)
                                && slotTemp.position == slot.position
                                && slotTemp.index == slot.index) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        newNativeFullSlots.add(slot);
                    }
                }
            }
            nativeFullSlots = newNativeFullSlots;

            // The list is replaced on the existing slot, so the held RewardedVideoAd and its flags
            // carry over. The video cursor may now point past the end of the new list.
            videoSlot.adUnitIds = new ArrayList<String>();
            for (int j = 0; j < config.videoGroups.size(); j++) {
                AdSlotGroup adSlotGroup = config.videoGroups.get(j);
                for (String adid : adSlotGroup.ids) {
                    videoSlot.adUnitIds.add(adid);
                }
            }


            ArrayList<OpenAdSlot> newOpenAdSlots = new ArrayList<>();
            for (OpenAdSlot slot : openAdSlots) {
                if (slot.loaded) {
                    AdAppHelper.getInstance(context).debugLog("Reuse Open Ad, position=" + slot.position + ", index=" + slot.index + ", id=" + slot.adUnitId);
                    newOpenAdSlots.add(slot);
                }
            }
            for (int i = 0; i < config.openAdGroups.size(); i++) {
                AdSlotGroup adSlotGroup = config.openAdGroups.get(i);
                int pos = 0;
                for (String adid : adSlotGroup.ids) {
                    OpenAdSlot slot = new OpenAdSlot();
                    slot.adUnitId = adid;
                    slot.position = i;
                    slot.index = pos++;

                    boolean contains = false;
                    for (OpenAdSlot slotTemp : newOpenAdSlots) {
                        if (slotTemp.adUnitId.equals(slot.adUnitId)
                                && slotTemp.position == slot.position
                                && slotTemp.index == slot.index) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        newOpenAdSlots.add(slot);
                    }
                }
            }
            openAdSlots = newOpenAdSlots;
        } catch (Exception e) {
        }
    }

    /**
     * Lets loaders halted by maxFailedRounds resume. Cursors and load counts are left as they are.
     */
    public void resetRetryCounters() {
        fullCounter.failedRounds = 0;
        nativeCounter.failedRounds = 0;
        videoCounter.failedRounds = 0;
        bannerCounter.failedRounds = 0;
        nativeBannerCounter.failedRounds = 0;
        bannerNativeCounter.failedRounds = 0;
        nativeFullCounter.failedRounds = 0;
        openAdCounter.failedRounds = 0;
    }

    /**
     * Null or blacklisted slots are never available; otherwise the loaded flag decides.
     */
    private boolean isBannerAvailable(BannerSlot slot) {
        if (slot == null) {
            return false;
        } else {
            if (AdAppHelper.getInstance(context).inBlackList(slot.adUnitId)) {
                return false;
            }
            if (slot.loaded) {
                return true;
            }
            return false;
        }
    }

    private boolean isBannerNativeAvailable(BannerSlot slot) {
        if (slot == null) {
            return false;
        } else {
            if (AdAppHelper.getInstance(context).inBlackList(slot.adUnitId)) {
                return false;
            }
            if (slot.loaded) {
                return true;
            }
            return false;
        }
    }

    /**
     * Matches position and index exactly. A loaded slot elsewhere in the same position does not
     * count.
     */
    public boolean isBannerReadyAt(int position, int index) {
        if (bannerSlots == null) return false;
        for (int i = 0; i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (slot.position == position && slot.index == index && isBannerAvailable(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * All video ids share one slot with no position, so the answer is the same for every position.
     */
    public boolean hasVideoReady(int position) {
        return isVideoReady();
    }

    /**
     * Needs the slot to be loaded, its id not blacklisted, and isNativeAdUsable to accept it: not
     * clicked, and within its reuse or switch-time allowance.
     */
    public boolean isNativeBannerReadyAt(int position, int index) {
        if (nativeBannerSlots == null) return false;
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            if (slot.position == position && slot.index == index && isNativeAvailable(slot) && isNativeAdUsable(slot, false, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Goes through isFullAvailable, so a slot also needs its InterstitialAd instance, not just the
     * loaded flag.
     */
    public boolean hasFullReady() {
        if (fullSlots != null) {
            for (int i = 0; i < fullSlots.size(); i++) {
                if (isFullAvailable(fullSlots.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True as soon as any native slot is loaded, not blacklisted and usable under the reuse and
     * switch-time rule.
     */
    public boolean hasNativeReady() {
        if (nativeSlots == null) return false;
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            if (isNativeAvailable(slot) && isNativeAdUsable(slot, false, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * index is compared with the video cursor, not with a slot. Every successful load resets the
     * cursor to 0, so right after a load only index 0 matches. position is not consulted.
     */
    public boolean isVideoReadyAt(int position, int index) {
        return isVideoReady() && videoCounter.cursor == index;
    }

    /**
     * Any loaded, non-blacklisted banner slot counts, whatever its position.
     */
    public boolean hasBannerReady() {
        if (bannerSlots == null) return false;
        for (int i = 0; i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (isBannerAvailable(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same test as isNativeBannerReadyAt, across every position and index.
     */
    public boolean hasNativeBannerReady() {
        if (nativeBannerSlots == null) return false;
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            if (isNativeAvailable(slot) && isNativeAdUsable(slot, false, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the listener for all formats at once. Passing null stops events, since every call
     * site checks for null.
     */
    public void setAdStateListener(AdStateListener listener) {
        this.adStateListener = listener;
    }

    public void setRewardedListener(RewardedListener listener) {
        this.rewardedListener = listener;
    }

    /**
     * Needs an exact position and index match on a loaded, non-blacklisted native full-screen
     * slot.
     */
    public boolean isNativeFullReadyAt(int position, int index) {
        if (nativeFullSlots == null) return false;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && slot.index == index && isNativeFullAvailable(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The blacklist is checked against the id of the most recent video request, because the slot
     * has no fixed id.
     */
    private boolean isVideoAvailable(VideoSlot slot) {
        if (slot == null) {
            return false;
        } else {
            if (AdAppHelper.getInstance(context).inBlackList(slot.adUnitId)) {
                return false;
            }
            if (slot.loaded) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the container of the first loaded, non-blacklisted slot at that position and index.
     * loaded is left set, so repeated calls return the same container, and each call schedules
     * another loadBannerNative.
     */
    public AdContainerView getBannerNativeView(int position, int index) {
        if (bannerNativeSlots == null) return null;
        for (int i = 0; i < bannerNativeSlots.size(); i++) {
            BannerSlot slot = bannerNativeSlots.get(i);
            if (slot.position == position && slot.index == index && isBannerNativeAvailable(slot)) {
                return getBannerNativeContainer(slot);
            }
        }
        return null;
    }

    /**
     * Looks only at the first slot with index 0 in the position and returns its loaded flag as is,
     * without the blacklist or instance checks. A position with no index-0 slot gives false.
     */
    public boolean isFullPositionLoaded(int position) {
        if (fullSlots == null) return false;
        for (int i = 0; i < fullSlots.size(); i++) {
            FullSlot slot = fullSlots.get(i);
            if (slot.position == position && slot.index == 0) {
                return slot.loaded;
            }
        }
        return false;
    }

    /**
     * True when any slot in the position passes isFullAvailable, whatever its index.
     */
    public boolean hasFullReadyAtPosition(int position) {
        if (fullSlots == null) return false;
        for (int i = 0; i < fullSlots.size(); i++) {
            FullSlot slot = fullSlots.get(i);
            if (slot.position == position && isFullAvailable(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires an exact position and index match plus isFullAvailable.
     */
    public boolean isFullReadyAt(int position, int index) {
        if (fullSlots == null) return false;
        for (int i = 0; i < fullSlots.size(); i++) {
            FullSlot slot = fullSlots.get(i);
            if (slot.position == position && slot.index == index && isFullAvailable(slot)) {
                return true;
            }
        }
        return false;
    }

    // Always reports false; the clicked flag is read but never returned.
    public boolean isNativeClickedAt(int position, int index) {
        if (nativeSlots == null) return false;
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            if (slot.position == position && slot.index == index && isNativeAvailable(slot)) {
                boolean clicked = slot.clicked;
            }
        }
        return false;
    }

    /**
     * Any index in the position counts.
     */
    public boolean hasNativeFullAtPosition(int position) {
        if (nativeFullSlots == null) return false;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && isNativeFullAvailable(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * AUTO_HEIGHT is treated as 250 before comparing, so an auto-height request matches only slots
     * whose configured maxValue was 250. Example: a height of 50 matches only a slot built from a
     * size whose maxValue is 50, at that position and index.
     */
    public boolean isBannerNativeReadyAt(int position, int index, int height) {
        if (bannerNativeSlots == null) return false;
        for (int i = 0; i < bannerNativeSlots.size(); i++) {
            BannerSlot slot = bannerNativeSlots.get(i);
            if (height == AdSize.AUTO_HEIGHT) height = 250;
            if (slot.height == height && slot.position == position && slot.index == index && isBannerNativeAvailable(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any banner-native slot is loaded and not blacklisted.
     */
    public boolean hasBannerNativeReady() {
        if (bannerNativeSlots == null) return false;
        for (int i = 0; i < bannerNativeSlots.size(); i++) {
            BannerSlot slot = bannerNativeSlots.get(i);
            if (isBannerNativeAvailable(slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the first available slot at the position, in list order. Nothing happens if none is
     * available.
     */
    public void showNativeFullAtPosition(int position, String placement) {
        if (nativeFullSlots == null) return;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && isNativeFullAvailable(slot)) {
                showNativeFullWithPlacement(slot, placement);
                break;
            }
        }
    }

    /**
     * Hands out the slot's container as a banner 50 high. If the slot was last inflated at another
     * height, it is first re-inflated with the 50 layout and StyleNull. loaded is not cleared
     * here; the impression callback clears it.
     */
    public View getNativeBannerViewAt(int position, int index) {
        if (nativeBannerSlots == null) return null;
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isNativeAvailable(slot)) {
                    if (!isNativeAdUsable(slot, false, false)) {
                        continue;
                    }
                    // Each load resets height to 0, so the first hand-out after a load always
                    // inflates. If inflation fails, inflateNativeAd has already cleared loaded,
                    // and null is returned without trying other slots.
                    if (slot.height != 50) {
                        if (!inflateNativeAd(slot, 50, NativeStyle.StyleNull)) {
                            return null;
                        } else {
                            slot.height = 50;
                            slot.style = NativeStyle.StyleNull;
                        }
                    }
                    // fromId is read before setCurrentBannerId, so the swap log shows the previous
                    // banner id next to this one.
                    String toId = slot.adUnitId;
                    String fromId = AdAppHelper.getInstance(context).getCurrentBannerId();
                    AdAppHelper.getInstance(context).setCurrentBannerId(toId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", toId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", fromId + "=>" + toId);
                    return slot.container;
                }
            }
        }
        return null;
    }

    /**
     * The tag is only stored for logging. There is one video slot, so nothing has to be chosen.
     */
    public void showVideo(String tag) {
        if (videoSlot == null) return;
        VideoSlot slot = videoSlot;
        if (isVideoAvailable(slot)) {
            showVideoWithPlacement(slot, tag);
        }
    }

    /**
     * Same hand-out as getNativeBannerViewAt, but it takes the first usable slot at any position.
     */
    public View takeNativeBannerView() {
        if (nativeBannerSlots == null) return null;
        for (int i = 0; i < nativeBannerSlots.size(); i++) {
            NativeSlot slot = nativeBannerSlots.get(i);
            if (isNativeAvailable(slot)) {
                if (!isNativeAdUsable(slot, false, false)) {
                    continue;
                }
                if (slot.height != 50) {
                    if (!inflateNativeAd(slot, 50, NativeStyle.StyleNull)) {
                        return null;
                    } else {
                        slot.height = 50;
                        slot.style = NativeStyle.StyleNull;
                    }
                }
                String toId = slot.adUnitId;
                String fromId = AdAppHelper.getInstance(context).getCurrentBannerId();
                AdAppHelper.getInstance(context).setCurrentBannerId(toId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", toId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", fromId + "=>" + toId);
                return slot.container;
            }
        }
        return null;
    }

    /**
     * Shows the slot at that exact position and index if it is available; otherwise nothing
     * happens.
     */
    public void showNativeFullAtIndex(int position, int index, String placement) {
        if (nativeFullSlots == null) return;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (slot.position == position && slot.index == index && isNativeFullAvailable(slot)) {
                showNativeFullWithPlacement(slot, placement);
                break;
            }
        }
    }

    /**
     * True when any native slot is loaded, not blacklisted and accepted by isNativeAdUsable.
     */
    public boolean hasNativeAdAvailable(boolean checkShown) {
        if (nativeSlots == null || nativeSlots.size() == 0) return false;
        for (int j = 0; j < nativeSlots.size(); j++) {
            NativeSlot slot = nativeSlots.get(j);
            if (isNativeAvailable(slot) && isNativeAdUsable(slot, checkShown, true)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads one banner-native slot. It marks the slot and counter as in flight, creates the AdView
     * once with the slot's width and height, then sends a request. The callbacks follow the banner
     * pattern: success resets the cursor and raises loadedCount, and failure moves on to the next
     * slot or ends the round.
     */
    private void loadBannerNativeAd(final BannerSlot slot, long delay) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = now;
        bannerNativeCounter.requesting = true;
        bannerNativeCounter.requestTime = now;
        // The view and its listener are created on the first request only. Later requests reuse
        // the same AdView, whose listener stays bound to this slot.
        if (slot.adView == null) {
            slot.adView = new AdView(this.context);
            slot.adView.setAdUnitId(slot.adUnitId);
            slot.adView.setAdSize(new AdSize(slot.width, slot.height));
            slot.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, false);
                    slot.loading = false;
                    slot.loaded = false;
                    if (adStateListener != null) {
                        // The listener receives each failure twice, once keyed by a number and
                        // once by the ad unit id.
                        adStateListener.onAdLoadFailed(AdType.AdMobBannerNative, 0, errorCodeName(errorCode));
                        adStateListener.onAdLoadFailed(AdType.AdMobBannerNative, slot.adUnitId, errorCodeName(errorCode));
                    }
                    bannerNativeCounter.requesting = false;
                    bannerNativeCounter.cursor += 1;
                    if (bannerNativeCounter.cursor < bannerNativeSlots.size()) {
                        AdAppHelper.getInstance(context).debugLog("AdMobBannerNative请求失败，请求下一个");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadBannerNative();
                            }
                        });
                    } else {
                        bannerNativeCounter.failedRounds++;
                        AdAppHelper.getInstance(context).debugLog("AdMobBannerNative请求一轮结束");
                    }
                }

                // Leaving the app through the ad is logged and reported as a click.
                @Override
                public void onAdLeftApplication() {
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击", "ADMOB_NATIVE", slot.adUnitId);
                    if (adStateListener != null) {
                        adStateListener.onAdClick(AdType.AdMobBannerNative, 0);
                    }
                }

                @Override
                public void onAdLoaded() {
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, true);
                    slot.loaded = true;
                    slot.loading = false;
                    slot.retryCount = 0;
                    if (adStateListener != null) {
                        adStateListener.onAdLoaded(AdType.AdMobBannerNative, 0);
                        adStateListener.onAdLoaded(AdType.AdMobBannerNative, slot.adUnitId);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功", "ADMOB_NATIVE", slot.adUnitId);
                    bannerNativeCounter.loadedCount++;
                    bannerNativeCounter.requesting = false;
                    bannerNativeCounter.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("AdMobBannerNative请求成功，重置");
                }

                @Override
                public void onAdOpened() {
                    if (adStateListener != null) {
                        adStateListener.onAdOpen(AdType.AdMobBannerNative, 0);
                    }
                }
            });
        }

        // Every request carries the test device ids that the helper lists for AdMob.
        AdRequest.Builder builder = new AdRequest.Builder();
        ArrayList<String> testDeviceIdList = AdAppHelper.getTestDeviceIdList(AdNetwork.AdMob);
        for (String id : testDeviceIdList) {
            builder.addTestDevice(id);
        }
        slot.adView.loadAd(builder.build());
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "ADMOB_NATIVE", slot.adUnitId);
        if (adStateListener != null) {
            adStateListener.onAdRequest(AdType.AdMobBannerNative, slot.adUnitId);
        }
    }

    /**
     * A slot must match position and index exactly, be loaded and not blacklisted, and pass
     * isNativeAdUsable with checkShown passed through.
     */
    public boolean isNativeReadyAt(int position, int index, boolean checkShown) {
        if (nativeSlots == null) return false;
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isNativeAvailable(slot) && isNativeAdUsable(slot, checkShown, true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * position does not pick anything, since all videos share one slot; the placement is stored
     * for logging.
     */
    public void showVideoAtPosition(int position, String placement) {
        if (videoSlot == null) return;
        VideoSlot slot = videoSlot;
        if (isVideoAvailable(slot)) {
            showVideoWithPlacement(slot, placement);
        }
    }

    /**
     * Shows the first loaded, non-blacklisted native full-screen slot in list order.
     */
    public void showFirstNativeFull(String placement) {
        if (nativeFullSlots == null) return;
        for (int i = 0; i < nativeFullSlots.size(); i++) {
            NativeFullSlot slot = nativeFullSlots.get(i);
            if (isNativeFullAvailable(slot)) {
                showNativeFullWithPlacement(slot, placement);
                break;
            }
        }
    }

    /**
     * Null and blacklisted slots are rejected before the loaded flag is read.
     */
    public boolean isNativeAvailable(NativeSlot slot) {
        if (slot == null) {
            return false;
        }
        if (AdAppHelper.getInstance(context).inBlackList(slot.adUnitId)) {
            return false;
        }
        if (slot.loaded) {
            return true;
        }
        return false;
    }

    /**
     * Works like showVideoAtPosition; index is not consulted either.
     */
    public void showVideoAtIndex(int position, int index, String placement) {
        if (videoSlot == null) return;
        VideoSlot slot = videoSlot;
        if (isVideoAvailable(slot)) {
            showVideoWithPlacement(slot, placement);
        }
    }

    /**
     * Shows the first available interstitial in list order.
     */
    public void showFirstFull(String tag) {
        if (fullSlots == null) return;
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            FullSlot slot = fullSlots.get(i);
            if (isFullAvailable(slot)) {
                showFullWithPlacement(slot, tag);
                break;
            }
        }
    }

    /**
     * A slot is usable when it is loaded, not clicked, and meets at least one of these: reused
     * fewer times than the helper's limit for this id, not yet shown, or shown less than the
     * switch interval ago. Example: with limit 3 and reuseCount 2 it is usable. With reuseCount 3,
     * shown, an impression 10 000 ms ago and an interval of 30 000, it is usable. At 40 000 ms ago
     * it is not.
     */
    private boolean isNativeAdUsable(NativeSlot slot, boolean checkShown, boolean switchId) {
        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        int reuseLimit = AdAppHelper.getInstance(context).getNativeReusedCount(slot.adUnitId);
        int switchInterval = AdAppHelper.getInstance(context).getNativeIdSwitchTime(slot.adUnitId);
        return !slot.clicked && slot.loaded
                && (slot.reuseCount < reuseLimit || !slot.shown
                || System.currentTimeMillis() - slot.impressionTime < switchInterval);
    }

    /**
     * Reports one entry for every native slot. available means loaded and not yet shown, which is
     * stricter than the usability rule.
     */
    public List<AdStatus> getNativeAdStates() {
        List<AdStatus> radStatusList = new ArrayList<>();
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            AdStatus s = new AdStatus();
            s.adUnitId = slot.adUnitId;
            s.available = slot.loaded && !slot.shown;
            radStatusList.add(s);
        }
        return radStatusList;
    }

    /**
     * A slot whose InterstitialAd was never created is unavailable even if loaded is set.
     */
    public boolean isFullAvailable(FullSlot slot) {
        if (slot == null || slot.interstitialAd == null) {
            return false;
        } else {
            if (AdAppHelper.getInstance(context).inBlackList(slot.adUnitId)) {
                return false;
            }
            if (slot.loaded) {
                return true;
            }
            return false;
        }
    }

    /**
     * Only the null check, the blacklist and the loaded flag decide; there is no check on the ad
     * object.
     */
    public boolean isNativeFullAvailable(NativeFullSlot slot) {
        if (slot == null) {
            return false;
        } else {
            if (AdAppHelper.getInstance(context).inBlackList(slot.adUnitId)) {
                return false;
            }
            if (slot.loaded) {
                return true;
            }
            return false;
        }
    }

    /**
     * loaded is cleared so each loaded banner is handed out once, and it leaves the loaded count
     * (loadedCount), so the banner cap lets the reload through. A reload is scheduled
     * bannerRefreshDelaySeconds seconds later, for example 30 → 30 000 ms.
     */
    public View getBannerView() {
        if (bannerSlots == null) return null;
        for (int i = 0; i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (slot.loaded) {
                // A blacklisted slot is passed over, but it keeps its loaded flag and its share of
                // loadedCount.
                if (AdAppHelper.getInstance(context).inBlackList(slot.adUnitId)) continue;
                slot.loaded = false;
                bannerCounter.loadedCount--;
                String toId = slot.adUnitId;
                String fromId = AdAppHelper.getInstance(context).getCurrentBannerId();
                AdAppHelper.getInstance(context).setCurrentBannerId(toId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", toId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", fromId + "=>" + toId);
                final AdConfig config = AdAppHelper.getInstance(context).getConfig();
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadBanner();
                    }
                }, config.adControl.bannerRefreshDelaySeconds * 1000);
                // Returns the slot's own AdView, the same view the delayed loadBanner reloads into
                // if it picks this slot.
                return bannerSlots.get(i).adView;
            }
        }
        return null;
    }

    /**
     * Same hand-out as getBannerView, limited to the slot at that exact position and index.
     */
    public View getBannerViewAt(int position, int index) {
        if (bannerSlots == null) return null;
        for (int i = 0; i < bannerSlots.size(); i++) {
            BannerSlot slot = bannerSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (slot.loaded) {
                    if (AdAppHelper.getInstance(context).inBlackList(slot.adUnitId)) continue;
                    slot.loaded = false;
                    bannerCounter.loadedCount--;
                    String toId = slot.adUnitId;
                    String fromId = AdAppHelper.getInstance(context).getCurrentBannerId();
                    AdAppHelper.getInstance(context).setCurrentBannerId(toId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "获取Banner", toId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "替换Banner", fromId + "=>" + toId);
                    final AdConfig config = AdAppHelper.getInstance(context).getConfig();
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadBanner();
                        }
                    }, config.adControl.bannerRefreshDelaySeconds * 1000);
                    return bannerSlots.get(i).adView;
                }
            }
        }
        return null;
    }

    /**
     * Wraps the slot's AdView in its container and schedules a loadBannerNative after
     * bannerRefreshDelaySeconds. Returns null when the slot is not loaded.
     */
    private AdContainerView getBannerNativeContainer(BannerSlot slot) {
        if (slot.loaded) {
            if (slot.container == null) {
                slot.container = new AdContainerView(context);
            }
            // Clearing the container first detaches the AdView if an earlier call added it here,
            // so addView does not fail on a view that already has this parent.
            slot.container.removeAllViews();
            slot.container.addView(slot.adView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "getNative", "获取AdMob Banner Native, position = [" + slot.position + "], index = [" + slot.index + "], height = [" + slot.height + "]");
            final AdConfig config = AdAppHelper.getInstance(context).getConfig();
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadBannerNative();
                }
            }, config.adControl.bannerRefreshDelaySeconds * 1000);
            return slot.container;
        } else {
            return null;
        }
    }

    /**
     * Preloads the named id. It refuses while a preload or a regular native request is in flight.
     * Otherwise the first native slot with that id that is not loading and not already usable is
     * requested as a preload. Nothing happens if no slot has the id.
     */
    public void loadNativeById(String adUnitId) {
        if (nativePreloadState.requesting || nativeCounter.requesting) {
            return;
        } else {
            for (int i = 0; i < nativeSlots.size(); i++) {
                NativeSlot slot = nativeSlots.get(i);
                if (slot.loading || TextUtils.isEmpty(slot.adUnitId)) {
                    continue;
                } else {
                    // Usable slots already hold an ad that may still be shown, so only slots the
                    // rotation would also reload are preloaded.
                    if (isNativeAdUsable(slot, false, false)) {
                        continue;
                    }
                    if (adUnitId.equals(slot.adUnitId)) {
                        loadNativeAd(slot, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Hands out a usable native slot at that position and index as a container, re-inflating it
     * when the requested height or style differs from the last inflation. Every hand-out adds one
     * to reuseCount, which counts toward the reuse limit in isNativeAdUsable. Example: with a
     * limit of 3, after the third hand-out a shown slot stays usable only until its switch
     * interval runs out.
     */
    public AdContainerView getNativeAdView(int position, int index, int height, NativeStyle style, boolean switchAd, String placement) {
        if (nativeSlots == null) {
            return null;
        }
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            if (slot.position == position && slot.index == index) {
                // Usability is checked before availability, so a clicked or worn-out slot is
                // skipped and the next list entry is tried.
                if (!isNativeAdUsable(slot, switchAd, true)) {
                    continue;
                }
                if (isNativeAvailable(slot)) {
                    slot.placement = placement;
                    // height is set to 0 on each load, so the first hand-out after a load always
                    // inflates. Later calls with the same height and style reuse the existing
                    // views. A failed inflation returns null at once.
                    if (slot.height != height || slot.style != style) {
                        if (!inflateNativeAd(slot, height, style)) {
                            return null;
                        } else {
                            slot.height = height;
                            slot.style = style;
                        }
                    }

                    // Pre-increment, so the first hand-out logs a use count of 1.
                    ++slot.reuseCount;
                    slot.container.setNativeId(slot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "使用次数_" + slot.reuseCount, slot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "getNative", "获取AdMob原生广告, position = [" + position + "], index = [" + index
                            + "], height = [" + height + "], style = [" + style + "]");
                    return slot.container;
                }
            }
        }
        return null;
    }

    /**
     * Gives one entry per interstitial slot; available means only that the loaded flag is set.
     */
    public List<AdStatus> getFullAdStates() {
        List<AdStatus> radStatusList = new ArrayList<>();
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            FullSlot slot = fullSlots.get(i);
            AdStatus s = new AdStatus();
            s.adUnitId = slot.adUnitId;
            s.available = slot.loaded;
            radStatusList.add(s);
        }
        return radStatusList;
    }

    /**
     * Returns the slot's container whatever its reuse limit and switch time say. Only clicked,
     * unloaded and blacklisted slots are refused, and reuseCount is not raised.
     */
    public AdContainerView getReusedTopNativeAdView(int position, int index, int height, NativeStyle style, String placement) {
        if (nativeSlots == null) return null;
        for (int i = 0; i < nativeSlots.size(); i++) {
            NativeSlot slot = nativeSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isNativeAvailable(slot)) {
                    if (slot.clicked) continue;
                    slot.placement = placement;
                    if (slot.height != height || slot.style != style) {
                        if (!inflateNativeAd(slot, height, style)) {
                            return null;
                        } else {
                            slot.height = height;
                            slot.style = style;
                        }
                    }
                    slot.container.setNativeId(slot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "重用最高位_" + slot.reuseCount, slot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", "getNative", "获取AdMob原生广告, position = [" + position + "], index = [" + index
                            + "], height = [" + height + "], style = [" + style + "]");
                    return slot.container;
                }
            }
        }
        return null;
    }

    /**
     * The placement is stored and loaded is cleared before show(), so the open callback can log
     * the tag and no second show picks the same video. An exception from show() is dropped, and
     * loaded stays false.
     */
    private void showVideoWithPlacement(VideoSlot slot, String tag) {
        try {
            this.videoPlacement = tag;
            slot.loaded = false;
            slot.rewardedVideoAd.show();
        } catch (Exception exception) {
        }
    }

    /**
     * Shows the first available interstitial in the position, whatever its index.
     */
    public void showFullAtPosition(int position, String tag) {
        if (fullSlots == null) return;
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            FullSlot slot = fullSlots.get(i);
            if (slot.position == position) {
                if (isFullAvailable(slot)) {
                    showFullWithPlacement(slot, tag);
                    break;
                }
            }
        }
    }

    /**
     * Requires an exact position and index match; otherwise nothing is shown.
     */
    public void showFullAtIndex(int position, int index, String tag) {
        if (fullSlots == null) return;
        for (int i = 0; fullSlots != null && i < fullSlots.size(); i++) {
            FullSlot slot = fullSlots.get(i);
            if (slot.position == position && slot.index == index) {
                if (isFullAvailable(slot)) {
                    showFullWithPlacement(slot, tag);
                    break;
                }
            }
        }
    }

    /**
     * Shows an interstitial. It first opens the loading screen when the loading mode is 1, the
     * placement is listed in the loading config, and the screen is not already showing. If show()
     * throws, the listener is sent onAdClosed for the slot's position.
     */
    private void showFullWithPlacement(FullSlot slot, String tag) {
        AdConfig config = AdAppHelper.getInstance(context).getConfig();

        // Both flags must hold: loadingCanShow says the placement asks for the screen, and
        // canShowLoading says it is not already up.
        boolean canShowLoading = false;
        boolean loadingCanShow = false;
        if (config.loadingConfig.mode == 1) {
            if (config.loadingConfig.placements.contains(tag)) {
                loadingCanShow = true;
                if (!LoadingActivity.isShowing(context)) {
                    canShowLoading = true;
                }
            }
        }

        try {
            if (loadingCanShow && canShowLoading) {
                startLoadingActivity();
            }
            fullPlacement = tag;
            // fullPlacement is set before show(), so onAdOpened, which fires later, logs this tag.
            slot.interstitialAd.show();
        } catch (Exception exception) {
            if (adStateListener != null) {
                adStateListener.onAdClosed(AdType.AdMobFull, slot.position);
            }
        }
    }

    /**
     * Applies the same loading-screen rule as showFullWithPlacement. It then puts the native ad
     * and its identifiers into AdmobAdActivity's static fields and starts the activity. loaded is
     * not cleared here; the first impression clears it. Any exception is dropped.
     */
    public void showNativeFullWithPlacement(NativeFullSlot slot, String tag) {
        try {
            AdConfig config = AdAppHelper.getInstance(context).getConfig();

            boolean canShowLoading = false;
            boolean loadingCanShow = false;
            if (config.loadingConfig.mode == 1) {
                if (config.loadingConfig.placements.contains(tag)) {
                    loadingCanShow = true;
                    if (!LoadingActivity.isShowing(context)) {
                        canShowLoading = true;
                    }
                }
            }

            if (loadingCanShow && canShowLoading) {
                startLoadingActivity();
            }

            // Kept on the slot so that onAdImpression can report the placement with the open
            // event.
            slot.placement = tag;
            AdmobAdActivity.nativeAd = slot.nativeAd;
            AdmobAdActivity.adUnitId = slot.adUnitId;
            AdmobAdActivity.position = slot.position;
            AdmobAdActivity.index = slot.index;
            Intent intent = new Intent(context, AdmobAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception exception) {
        }
    }

    /**
     * Requests one rewarded video for the given id. The RewardedVideoAd is obtained from MobileAds
     * once and its listener is installed once. Every later request reuses both, so the callbacks
     * always update the one videoSlot and videoCounter.
     */
    private void loadVideoRequest(String adUnitId, long delay) {
        if (videoSlot == null) return;
        long now = System.currentTimeMillis();
        videoSlot.loading = true;
        videoSlot.loadStartTime = now;
        videoCounter.requesting = true;
        videoCounter.requestTime = now;
        videoSlot.adUnitId = adUnitId;
        if (videoSlot.rewardedVideoAd == null) {
            videoSlot.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
            videoSlot.rewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewarded(RewardItem rewardItem) {
                    // rewarded is cleared on each load, so this marks only the current video as
                    // earned.
                    videoSlot.rewarded = true;
                    if (rewardedListener != null) rewardedListener.onReward();
                }

                // Closing returns one unit of the maxVideoLoaded budget, resets the cursor and
                // requests another video. onRewardCancel fires only if onRewarded has not arrived
                // since the last load, because rewarded is cleared in onRewardedVideoAdLoaded.
                @Override
                public void onRewardedVideoAdClosed() {
                    videoCounter.loadedCount--;
                    videoCounter.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("AdMob视频关闭，重新请求");
                    videoSlot.loading = false;
                    videoSlot.loaded = false;
                    if (adStateListener != null) {
                        adStateListener.onAdClosed(AdType.AdMobVideo, 0);
                    }
                    if (!videoSlot.rewarded) {
                        if (rewardedListener != null) rewardedListener.onRewardCancel();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadVideo();
                        }
                    });
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    // Failure follows the banner pattern on the flat id list. The cursor moves up
                    // by one and a loadVideo is posted while ids remain; otherwise the round
                    // counts as failed.
                    videoSlot.loaded = false;
                    videoSlot.loading = false;
                    if (adStateListener != null) {
                        adStateListener.onAdLoadFailed(AdType.AdMobVideo, 0, errorCodeName(errorCode));
                        adStateListener.onAdLoadFailed(AdType.AdMobVideo, videoSlot.adUnitId, errorCodeName(errorCode));
                    }
                    videoCounter.requesting = false;
                    videoCounter.cursor += 1;
                    if (videoCounter.cursor < videoSlot.adUnitIds.size()) {
                        AdAppHelper.getInstance(context).debugLog("AdMob视频请求失败，请求下一个");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadVideo();
                            }
                        });
                    } else {
                        videoCounter.failedRounds++;
                        AdAppHelper.getInstance(context).debugLog("AdMob视频请求一轮结束");
                    }
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击", "ADMOB_VIDEO", videoSlot.adUnitId);
                    if (adStateListener != null) {
                        adStateListener.onAdClick(AdType.AdMobVideo, 0);
                    }
                }

                @Override
                public void onRewardedVideoAdLoaded() {
                    // A new video starts with rewarded false, so a close without onRewarded
                    // reports onRewardCancel.
                    videoSlot.loaded = true;
                    videoSlot.rewarded = false;
                    videoSlot.retryCount = 0;
                    videoSlot.loading = false;
                    if (adStateListener != null) {
                        adStateListener.onAdLoaded(AdType.AdMobVideo, 0);
                        adStateListener.onAdLoaded(AdType.AdMobVideo, videoSlot.adUnitId);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功", "ADMOB_VIDEO", videoSlot.adUnitId);
                    videoCounter.loadedCount++;
                    videoCounter.requesting = false;
                    videoCounter.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("AdMob视频请求成功，重置");
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if (adStateListener != null) {
                        adStateListener.onAdOpen(AdType.AdMobVideo, 0, videoPlacement);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示", "ADMOB_VIDEO", videoSlot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", videoSlot.adUnitId, "显示_VIDEO");
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_VIDEO", "显示_" + videoPlacement, videoSlot.adUnitId);
                }

                @Override
                public void onRewardedVideoCompleted() {
                }

                @Override
                public void onRewardedVideoStarted() {
                }
            });
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        ArrayList<String> testDeviceIdList = AdAppHelper.getTestDeviceIdList(AdNetwork.AdMob);
        for (String id : testDeviceIdList) {
            builder.addTestDevice(id);
        }
        // The request is logged with its id before loadAd is called.
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "ADMOB_VIDEO", videoSlot.adUnitId);
        videoSlot.rewardedVideoAd.loadAd(videoSlot.adUnitId, builder.build());
        if (adStateListener != null) {
            adStateListener.onAdRequest(AdType.AdMobVideo, videoSlot.adUnitId);
        }
    }

    /**
     * Can be called directly for one slot. It still marks the shared banner counter as in flight,
     * so loadBanner waits for this request to answer or time out.
     */
    public void loadBannerAd(final BannerSlot slot, long delay) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = now;
        bannerCounter.requesting = true;
        bannerCounter.requestTime = now;
        if (slot.adView == null) {
            slot.adView = new AdView(this.context);
            slot.adView.setAdUnitId(slot.adUnitId);
            // Every banner is requested at full width and 50 high, and the size is fixed when the
            // view is created.
            slot.adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 50));
            slot.adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Every loader's failure callback follows this pattern. It clears the
                    // in-flight flag and advances the cursor. If slots remain, the next request is
                    // posted to the main handler so it runs after this callback returns. Once the
                    // cursor passes the last slot, the round counts as failed and the cursor stays
                    // at the end, so the next loadBanner waits roundIntervalSeconds. Example: 3 slots
                    // all failing → cursor 3, failedRounds 1; with maxFailedRounds 2 a second failed
                    // round stops banner loading.
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, false);
                    slot.loading = false;
                    slot.loaded = false;
                    bannerCounter.requesting = false;
                    bannerCounter.cursor += 1;
                    if (bannerCounter.cursor < bannerSlots.size()) {
                        AdAppHelper.getInstance(context).debugLog("AdMobBanner请求失败，请求下一个");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadBanner();
                            }
                        });
                    } else {
                        bannerCounter.failedRounds++;
                        AdAppHelper.getInstance(context).debugLog("AdMobBanner请求一轮结束");
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击", "ADMOB_BANNER", slot.adUnitId);
                    if (adStateListener != null) {
                        adStateListener.onAdClick(AdType.AdMobBanner, 0);
                    }
                }

                // Success resets the cursor to 0, so the next request starts again from the first
                // slot in the list. loadedCount moves one step toward maxBannerLoaded.
                @Override
                public void onAdLoaded() {
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, true);
                    slot.loaded = true;
                    slot.loading = false;
                    slot.retryCount = 0;
                    if (adStateListener != null) {
                        adStateListener.onAdLoaded(AdType.AdMobBanner, 0);
                        adStateListener.onAdLoaded(AdType.AdMobBanner, slot.adUnitId);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功", "ADMOB_BANNER", slot.adUnitId);
                    bannerCounter.loadedCount++;
                    bannerCounter.requesting = false;
                    bannerCounter.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("AdMobBanner请求成功，重置");
                }

                @Override
                public void onAdOpened() {
                    if (adStateListener != null) {
                        adStateListener.onAdOpen(AdType.AdMobBanner, 0);
                    }
                }
            });
        }

        AdRequest.Builder builder = new AdRequest.Builder();
        ArrayList<String> testDeviceIdList = AdAppHelper.getTestDeviceIdList(AdNetwork.AdMob);
        for (String id : testDeviceIdList) {
            builder.addTestDevice(id);
        }
        slot.adView.loadAd(builder.build());
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "ADMOB_BANNER", slot.adUnitId);
        if (adStateListener != null) {
            adStateListener.onAdRequest(AdType.AdMobBanner, slot.adUnitId);
        }
    }

    /**
     * Sends one native-banner request through a new AdLoader. The slot and the counter are marked
     * in flight first. The callbacks update both when the ad arrives, fails, is shown or is
     * opened.
     */
    public void loadNativeBannerAdRequest(final NativeSlot slot, long startDelay) {
        if (slot == null) {
            return;
        }
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = now;
        String adUnitId = slot.adUnitId;
        nativeBannerCounter.requesting = true;
        nativeBannerCounter.requestTime = now;

        AdLoader.Builder builder = new AdLoader.Builder(this.context, adUnitId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, true);
                slot.loaded = true;
                slot.loading = false;
                slot.nativeAd = ad;
                // A new ad starts unclicked and unshown, so isNativeAdUsable accepts it and the
                // impression block below runs again for it.
                slot.clicked = false;
                slot.shown = false;

                slot.retryCount = 0;
                // Resetting height to 0 forces the next hand-out to inflate views for this new ad.
                slot.height = 0;
                try {
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功", "ADMOB_BANNER", slot.adUnitId);
                    slot.loaded = true;
                    slot.loading = false;
                    if (adStateListener != null) {
                        adStateListener.onAdLoaded(AdType.AdMobNativeBanner, slot.position);
                        adStateListener.onAdLoaded(AdType.AdMobNativeBanner, slot.adUnitId);
                    }
                    nativeBannerCounter.loadedCount++;
                    nativeBannerCounter.requesting = false;
                    nativeBannerCounter.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("AdMob原生Banner请求成功，重置");
                } catch (Exception e) {
                }
            }
        });

        // Video assets inside these native ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setImageOrientation(2)
                .setAdChoicesPlacement(AdAppHelper.mAdMobAdChoicesPosition)
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);

        // Failure, impression and open events arrive through this AdListener, while the ad itself
        // arrives through the unified-native listener above.
        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, false);
                slot.loaded = false;
                slot.loading = false;
                if (adStateListener != null) {
                    adStateListener.onAdLoadFailed(AdType.AdMobNativeBanner, slot.position, errorCodeName(i));
                    adStateListener.onAdLoadFailed(AdType.AdMobNativeBanner, slot.adUnitId, errorCodeName(i));
                }
                nativeBannerCounter.requesting = false;
                nativeBannerCounter.cursor += 1;
                if (nativeBannerCounter.cursor < nativeBannerSlots.size()) {
                    AdAppHelper.getInstance(context).debugLog("AdMob原生Banner请求失败，请求下一个");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeBanner();
                        }
                    });
                } else {
                    nativeBannerCounter.failedRounds++;
                    AdAppHelper.getInstance(context).debugLog("AdMob原生Banner请求一轮结束");
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // shown is cleared by each load, so this block runs once per loaded ad. Clearing
                // loaded makes the slot eligible for loadNativeBanner again. The cursor reset and
                // the loadedCount decrement take effect before the posted reload runs.
                if (!slot.shown) {
                    if (adStateListener != null) {
                        adStateListener.onAdOpen(AdType.AdMobNativeBanner, slot.position);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示", "ADMOB_BANNER", slot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", slot.adUnitId, "显示_BANNER");
                    slot.shown = true;
                    slot.loaded = false;

                    nativeBannerCounter.cursor = 0;
                    nativeBannerCounter.loadedCount--;
                    AdAppHelper.getInstance(context).debugLog("AdMob原生Banner展示，重新请求");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeBanner();
                        }
                    });
                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // A click sets clicked, which makes isNativeAdUsable refuse the slot until a new
                // ad loads.
                slot.clicked = true;
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击", "ADMOB_BANNER", slot.adUnitId);
                if (adStateListener != null) {
                    adStateListener.onAdClick(AdType.AdMobNativeBanner, slot.position);
                }
            }
        }).build();
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        ArrayList<String> testDeviceIdList = AdAppHelper.getTestDeviceIdList(AdNetwork.AdMob);
        for (String id : testDeviceIdList) {
            requestBuilder.addTestDevice(id);
        }
        adLoader.loadAd(requestBuilder.build());
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "ADMOB_BANNER", slot.adUnitId);
        if (adStateListener != null) {
            adStateListener.onAdRequest(AdType.AdMobNativeBanner, slot.adUnitId);
        }
    }

    /**
     * Requests one app-open ad in portrait orientation. The load callback is created on the slot's
     * first request and kept on the slot, so every later load answers through the same object.
     */
    private void loadOpenAdRequest(final OpenAdSlot slot) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = now;
        openAdCounter.requesting = true;
        openAdCounter.requestTime = now;
        if (slot.loadCallback == null) {
            slot.loadCallback = new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                    slot.loaded = false;
                    slot.loading = false;
                    if (adStateListener != null) {
                        // Failures are reported with the SDK's error message instead of an
                        // errorCodeName name.
                        adStateListener.onAdLoadFailed(AdType.AdMobOpenAd, slot.position, loadAdError.getMessage());
                        adStateListener.onAdLoadFailed(AdType.AdMobOpenAd, slot.adUnitId, loadAdError.getMessage());
                    }
                    openAdCounter.requesting = false;
                    openAdCounter.cursor += 1;
                    if (openAdCounter.cursor < openAdSlots.size()) {
                        AdAppHelper.getInstance(context).debugLog("AdMobOpenAd请求失败，请求下一个");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadOpenAd();
                            }
                        });
                    } else {
                        openAdCounter.failedRounds++;
                        AdAppHelper.getInstance(context).debugLog("AdMobOpenAd请求一轮结束");
                    }
                }

                @Override
                public void onAppOpenAdLoaded(AppOpenAd ad) {
                    // A slot that refreshAdLists dropped while its request was in flight is added
                    // back to the end of the list when its ad arrives.
                    if (openAdSlots.indexOf(slot) == -1) {
                        openAdSlots.add(slot);
                    }
                    slot.appOpenAd = ad;
                    slot.loaded = true;
                    slot.loading = false;
                    slot.showing = false;
                    slot.retryCount = 0;
                    // loadedTime records when the current ad arrived.
                    slot.loadedTime = System.currentTimeMillis();

                    if (adStateListener != null) {
                        adStateListener.onAdLoaded(AdType.AdMobOpenAd, slot.position);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功", "ADMOB_OPEN_AD", slot.adUnitId);
                    openAdCounter.loadedCount++;
                    openAdCounter.requesting = false;
                    openAdCounter.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("AdMobOpenAd请求成功，重置");
                }
            };
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        ArrayList<String> testDeviceIdList = AdAppHelper.getTestDeviceIdList(AdNetwork.AdMob);
        for (String id : testDeviceIdList) {
            builder.addTestDevice(id);
        }
        AppOpenAd.load(this.context, slot.adUnitId, builder.build(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, slot.loadCallback);
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "ADMOB_OPEN_AD", slot.adUnitId);
        if (adStateListener != null) {
            adStateListener.onAdRequest(AdType.AdMobOpenAd, slot.adUnitId);
        }
    }

    /**
     * Shows the first slot holding a loaded AppOpenAd, using a new content callback for each show.
     * Dismissal clears the slot, lowers loadedCount by one, resets the cursor and posts
     * loadOpenAd. A failed show reports a close to the listener but leaves the slot loaded.
     */
    public void showOpenAd(Activity activity, final String tag) {
        for (int i = 0; i < openAdSlots.size(); i++) {
            final OpenAdSlot slot = openAdSlots.get(i);
            if (slot.appOpenAd != null && slot.loaded) {
                FullScreenContentCallback callback = new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Dropping the ad reference as well as the flag keeps isOpenAdReady false
                        // until the next load delivers a new ad.
                        slot.appOpenAd = null;
                        slot.loaded = false;
                        slot.loading = false;
                        // For app-open ads the counter side of dismissal is handled here, in the
                        // per-show callback, and not in the load callback.
                        openAdCounter.loadedCount--;
                        openAdCounter.cursor = 0;
                        AdAppHelper.getInstance(context).debugLog("AdMobOpenAd关闭，重新请求");
                        if (adStateListener != null) {
                            adStateListener.onAdClosed(AdType.AdMobOpenAd, slot.position);
                        }
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadOpenAd();
                            }
                        });
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        if (adStateListener != null) {
                            adStateListener.onAdClosed(AdType.AdMobOpenAd, slot.position);
                        }
                        AdAppHelper.getInstance(context).debugLog("显示OPEN AD失败, " + adError.getMessage());
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        if (adStateListener != null) {
                            adStateListener.onAdOpen(AdType.AdMobOpenAd, slot.position, tag);
                        }
                        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示", "ADMOB_OPEN_AD", slot.adUnitId);
                        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", slot.adUnitId, "显示_OPEN_AD");
                        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_OPEN_AD", "显示_" + tag, slot.adUnitId);
                    }
                };
                // show needs an Activity. Any exception it throws is reported to the listener as a
                // close, so the listener still sees the show end.
                try {
                    slot.appOpenAd.show(activity, callback);
                } catch (Exception exception) {
                    if (adStateListener != null) {
                        adStateListener.onAdClosed(AdType.AdMobOpenAd, slot.position);
                    }
                    AdAppHelper.getInstance(context).debugLog("显示OPEN AD失败, " + exception.getMessage());
                }
                break;
            }
        }
    }

    /**
     * Preloads the named interstitial unless a preload or a regular interstitial request is in
     * flight. The first slot with that id that is neither loaded nor loading is requested in
     * preload mode.
     */
    public void loadFullById(String adUnitId) {
        if (fullPreloadState.requesting || fullCounter.requesting) {
            return;
        } else {
            for (int i = 0; i < fullSlots.size(); i++) {
                FullSlot slot = fullSlots.get(i);
                // Loaded and loading slots are passed over, so a slot with the id that already
                // holds or awaits an ad is never requested twice.
                if (slot.loaded || slot.loading || TextUtils.isEmpty(slot.adUnitId)) continue;
                else {
                    if (adUnitId.equals(slot.adUnitId)) {
                        loadFullAd(slot, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * preloadMode marks a request made by loadFullById. It still sets the shared in-flight flag,
     * but its failure leaves the cursor and failure-round count alone.
     */
    private void loadFullAd(final FullSlot slot, final boolean preloadMode) {
        // Requests one interstitial for the slot. The InterstitialAd and its listener are created
        // only on the slot's first request, and the listener keeps the preloadMode value of that
        // first call. Later requests on the same slot answer through the same listener.
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = now;
        if (firstFullTime == -1) {
            firstFullTime = now;
        }

        fullCounter.requesting = true;
        fullCounter.requestTime = now;
        // fullPreloadState.requesting makes loadFullById refuse another preload until this one
        // answers.
        if (preloadMode) {
            AdAppHelper.getInstance(context).debugLog("Admob全屏溢出请求");
            fullPreloadState.requesting = true;
        }
        // Because the instance is created once per slot, a non-null interstitialAd, which
        // isFullAvailable checks, shows that the slot has been requested at least once.
        if (slot.interstitialAd == null) {
            slot.interstitialAd = new InterstitialAd(this.context);
            slot.interstitialAd.setAdUnitId(slot.adUnitId);
            slot.interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Closing returns one unit of the maxFullLoaded budget and resets the cursor. It
                    // then posts loadFull so a replacement is requested from the first slot.
                    fullCounter.loadedCount--;
                    fullCounter.cursor = 0;
                    AdAppHelper.getInstance(context).debugLog("AdMob全屏关闭，重新请求");
                    slot.loaded = false;
                    slot.loading = false;
                    slot.clicked = false;
                    if (adStateListener != null) {
                        adStateListener.onAdClosed(AdType.AdMobFull, slot.position);
                    }

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadFull();
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, false);
                    lastErrorMessage = errorCodeName(errorCode);
                    slot.loaded = false;
                    slot.loading = false;
                    if (adStateListener != null) {
                        adStateListener.onAdLoadFailed(AdType.AdMobFull, slot.position, errorCodeName(errorCode));
                        adStateListener.onAdLoadFailed(AdType.AdMobFull, slot.adUnitId, errorCodeName(errorCode));
                    }
                    fullCounter.requesting = false;
                    // A failed preload only clears its own flag. It neither advances the cursor
                    // nor counts toward maxFailedRounds, so the regular rotation is unaffected.
                    if (preloadMode) {
                        fullPreloadState.requesting = false;
                    } else {
                        fullCounter.cursor += 1;
                        if (fullCounter.cursor < fullSlots.size()) {
                            AdAppHelper.getInstance(context).debugLog("AdMob全屏请求失败，请求下一个");
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    loadFull();
                                }
                            });
                        } else {
                            fullCounter.failedRounds++;
                            AdAppHelper.getInstance(context).debugLog("AdMob全屏请求一轮结束");
                        }
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    if (adStateListener != null) {
                        adStateListener.onAdClick(AdType.AdMobFull, slot.position);
                    }
                    // The click is logged only once per loaded ad; clicked is cleared again on
                    // load and on close.
                    if (!slot.clicked) {
                        slot.clicked = true;
                        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击", "ADMOB_FULL", slot.adUnitId);
                        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_FULL", "点击_" + fullPlacement, slot.adUnitId);
                    }
                    // With loadingPageRate = 30, nextInt(100) yields 0–99 and only 0–29 pass,
                    // about a 30% chance. A value of 0 or less never shows the loading screen; 100
                    // always does. In every case loadingPageOnClick must be 1.
                    Random r = new Random();
                    AdConfig config = AdAppHelper.getInstance(context).getConfig();
                    if (config.adControl.loadingPageRate > 0
                            && r.nextInt(100) < config.adControl.loadingPageRate) {
                        if (config.adControl.loadingPageOnClick == 1) {
                            LoadingActivity.showLoadingOverlay(context);
                        }
                    }
                }

                @Override
                public void onAdLoaded() {
                    // Same re-adding as in the other formats, for a slot that refreshAdLists
                    // dropped during its request.
                    if (fullSlots.indexOf(slot) == -1) {
                        fullSlots.add(slot);
                    }
                    AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, true);
                    // An empty lastErrorMessage after a load means the latest interstitial attempt
                    // succeeded.
                    lastErrorMessage = "";
                    slot.loaded = true;
                    slot.loading = false;
                    slot.clicked = false;
                    slot.retryCount = 0;
                    slot.loadedTime = System.currentTimeMillis();
                    if (adStateListener != null) {
                        adStateListener.onAdLoaded(AdType.AdMobFull, slot.position);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功", "ADMOB_FULL", slot.adUnitId);
                    fullCounter.loadedCount++;
                    fullCounter.requesting = false;
                    fullCounter.cursor = 0;
                    if (preloadMode) {
                        fullPreloadState.requesting = false;
                    }
                    AdAppHelper.getInstance(context).debugLog("AdMob全屏请求成功，重置");
                }

                @Override
                public void onAdOpened() {
                    // fullPlacement holds the tag of the latest show call, which is the one that
                    // opened this ad.
                    if (adStateListener != null) {
                        adStateListener.onAdOpen(AdType.AdMobFull, slot.position, fullPlacement);
                    }
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示", "ADMOB_FULL", slot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", slot.adUnitId, "显示_FULL");
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_FULL", "显示_" + fullPlacement, slot.adUnitId);
                }
            });
        }
        AdRequest.Builder builder = new AdRequest.Builder();
        ArrayList<String> testDeviceIdList = AdAppHelper.getTestDeviceIdList(AdNetwork.AdMob);
        for (String id : testDeviceIdList) {
            builder.addTestDevice(id);
        }
        slot.interstitialAd.loadAd(builder.build());
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "ADMOB_FULL", slot.adUnitId);
        if (adStateListener != null) {
            adStateListener.onAdRequest(AdType.AdMobFull, slot.adUnitId);
        }
    }

    /**
     * Requests one native full-screen ad through a new AdLoader, marking slot and counter in
     * flight first. Clicks can open the loading overlay under the same rate rule as interstitial
     * clicks. The first impression of each ad starts a replacement.
     */
    private void loadNativeFullAd(final NativeFullSlot slot, long startDelay) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.loadStartTime = now;
        nativeFullCounter.requesting = true;
        nativeFullCounter.requestTime = now;

        AdLoader.Builder builder = new AdLoader.Builder(this.context, slot.adUnitId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                if (nativeFullSlots.indexOf(slot) == -1) {
                    nativeFullSlots.add(slot);
                }
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, true);
                slot.loaded = true;
                slot.loading = false;

                slot.retryCount = 0;
                slot.nativeAd = ad;
                slot.impressed = false;
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功", "ADMOB_FULL", slot.adUnitId);
                if (adStateListener != null) {
                    adStateListener.onAdLoaded(AdType.AdMobNativeFull, slot.position);
                    adStateListener.onAdLoaded(AdType.AdMobNativeFull, slot.adUnitId);
                }
                nativeFullCounter.loadedCount++;
                nativeFullCounter.requesting = false;
                nativeFullCounter.cursor = 0;
                AdAppHelper.getInstance(context).debugLog("AdMobNativeFull请求成功，重置");
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .setAdChoicesPlacement(AdAppHelper.mAdMobAdChoicesPosition)
                .build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Follows the loadingPageRate and loadingPageOnClick rule of the interstitial
                // click handler, with a new random draw on each click.
                Random r = new Random();
                AdConfig config = AdAppHelper.getInstance(context).getConfig();
                if (config.adControl.loadingPageRate > 0
                        && r.nextInt(100) < config.adControl.loadingPageRate) {
                    if (config.adControl.loadingPageOnClick == 1) {
                        LoadingActivity.showLoadingOverlay(context);
                    }
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, false);
                slot.loaded = false;
                slot.loading = false;
                if (adStateListener != null) {
                    adStateListener.onAdLoadFailed(AdType.AdMobNativeFull, slot.position, errorCodeName(errorCode));
                    adStateListener.onAdLoadFailed(AdType.AdMobNativeFull, slot.adUnitId, errorCodeName(errorCode));
                }
                nativeFullCounter.requesting = false;
                nativeFullCounter.cursor += 1;
                if (nativeFullCounter.cursor < nativeFullSlots.size()) {
                    AdAppHelper.getInstance(context).debugLog("AdMobNativeFull请求失败，请求下一个");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeFull();
                        }
                    });
                } else {
                    nativeFullCounter.failedRounds++;
                    AdAppHelper.getInstance(context).debugLog("AdMobNativeFull请求一轮结束");
                }
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                // impressed is set on the first impression and cleared by the next load, so the
                // open callback and the re-request fire once per loaded ad.
                if (!slot.impressed) {
                    if (adStateListener != null) {
                        adStateListener.onAdOpen(AdType.AdMobNativeFull, slot.position, slot.placement);
                    }
                    slot.impressed = true;
                    slot.loaded = false;
                    // A fresh request on the same slot starts at once and raises
                    // nativeFullCounter.requesting. The loadNativeFull posted below then finds a
                    // request in flight and returns until that request answers or times out.
                    loadNativeFullAd(slot, 0);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示", "ADMOB_FULL", slot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", slot.adUnitId, "显示_FULL");
                    nativeFullCounter.cursor = 0;
                    nativeFullCounter.loadedCount--;
                    AdAppHelper.getInstance(context).debugLog("AdMobNativeFull展示，重新请求");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNativeFull();
                        }
                    });
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                slot.clicked = true;
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击", "ADMOB_FULL", slot.adUnitId);
                if (adStateListener != null) {
                    adStateListener.onAdClick(AdType.AdMobNativeFull, slot.position);
                }
            }
        }).build();
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        ArrayList<String> testDeviceIdList = AdAppHelper.getTestDeviceIdList(AdNetwork.AdMob);
        for (String id : testDeviceIdList) {
            requestBuilder.addTestDevice(id);
        }
        adLoader.loadAd(requestBuilder.build());
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "ADMOB_FULL", slot.adUnitId);
        if (adStateListener != null) {
            adStateListener.onAdRequest(AdType.AdMobNativeFull, slot.adUnitId);
        }
    }

    /**
     * Starting a request clears shown and reuseCount at once, before any answer arrives.
     * nativeCounter.requesting is raised on every request, and that also makes loadNativeById refuse
     * to preload until this request answers.
     */
    private void loadNativeAd(final NativeSlot slot, final boolean isPreload) {
        if (slot == null) return;
        long now = System.currentTimeMillis();
        slot.loading = true;
        slot.shown = false;
        slot.reuseCount = 0;
        slot.loadStartTime = now;

        nativeCounter.requesting = true;
        nativeCounter.requestTime = now;
        if (isPreload) {
            nativeCounter.requesting = true;
            AdAppHelper.getInstance(context).debugLog("Admob原生溢出请求");
        }
        // loadedAd is the ad this request delivers. onAdOpened below marks the slot clicked only
        // while the slot still holds that same ad.
        final UnifiedNativeAd[] loadedAd = new UnifiedNativeAd[1];
        AdLoader.Builder builder = new AdLoader.Builder(this.context, slot.adUnitId);
        builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
            @Override
            public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                loadedAd[0] = ad;
                if (nativeSlots.indexOf(slot) == -1) {
                    nativeSlots.add(slot);
                }
                // The ad being replaced is destroyed before the new one is stored, so the slot
                // holds only one live native ad at a time.
                if (slot.nativeAd != null) {
                    slot.nativeAd.destroy();
                }
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, true);
                slot.loaded = true;
                slot.loading = false;
                slot.nativeAd = ad;
                // A new ad starts unclicked with a fresh reuse allowance, so isNativeAdUsable
                // accepts it until it is clicked or worn out.
                slot.clicked = false;
                slot.shown = false;

                slot.retryCount = 0;
                slot.height = 0;
                slot.reuseCount = 0;
                try {
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_加载成功", "ADMOB_NATIVE", slot.adUnitId);
                    slot.loaded = true;
                    slot.loading = false;
                    if (adStateListener != null) {
                        adStateListener.onAdLoaded(AdType.AdMobNativeAN, slot.position);
                        adStateListener.onAdLoaded(AdType.AdMobNativeAN, slot.adUnitId);
                    }
                    nativeCounter.loadedCount++;
                    nativeCounter.requesting = false;
                    nativeCounter.cursor = 0;
                    if (isPreload) {
                        nativePreloadState.requesting = false;
                    }
                    AdAppHelper.getInstance(context).debugLog("AdMob原生请求成功，重置");
                } catch (Exception e) {
                }
            }
        });

        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();
        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setImageOrientation(2)
                .setAdChoicesPlacement(AdAppHelper.mAdMobAdChoicesPosition)
                .setVideoOptions(videoOptions)
                .build();
        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                AdAppHelper.getInstance(context).uploadFirstLoadAdStates(slot.adUnitId, false);
                slot.loading = false;
                if (adStateListener != null) {
                    adStateListener.onAdLoadFailed(AdType.AdMobNativeAN, slot.position, errorCodeName(errorCode));
                    adStateListener.onAdLoadFailed(AdType.AdMobNativeAN, slot.adUnitId, errorCodeName(errorCode));
                }
                nativeCounter.requesting = false;
                // A failed preload from loadNativeById does not advance the cursor or count a
                // failed round. loaded is not cleared on any failure, so a slot that already held
                // an ad keeps offering it after a failed reload.
                if (isPreload) {
                    nativePreloadState.requesting = false;
                } else {
                    nativeCounter.cursor += 1;
                    if (nativeCounter.cursor < nativeSlots.size()) {
                        AdAppHelper.getInstance(context).debugLog("AdMob原生请求失败，请求下一个");
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                loadNative();
                            }
                        });
                    } else {
                        nativeCounter.failedRounds++;
                        AdAppHelper.getInstance(context).debugLog("AdMob原生请求一轮结束");
                    }
                }
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdImpression() {
                // Only the first impression after each load counts. It records impressionTime for
                // the switch-time rule, marks the slot shown, returns one unit of the maxNativeLoaded
                // budget and asks loadNative for another ad. Later impressions of the same ad
                // change nothing.
                if (!slot.shown) {
                    if (adStateListener != null) {
                        adStateListener.onAdOpen(AdType.AdMobNativeAN, slot.position);
                    }
                    slot.impressionTime = System.currentTimeMillis();
                    AdAppHelper.getInstance(context).setLastNativeActiveTime();
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_显示", "ADMOB_NATIVE", slot.adUnitId);
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位", slot.adUnitId, "显示_NATIVE");
                    AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_NATIVE", "显示_" + slot.placement, slot.adUnitId);
                    slot.shown = true;
                    nativeCounter.cursor = 0;
                    nativeCounter.loadedCount--;
                    AdAppHelper.getInstance(context).debugLog("AdMob原生展示，重新请求");
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            loadNative();
                        }
                    });
                }
            }

            @Override
            public void onAdOpened() {
                if (slot.nativeAd == loadedAd[0]) {
                    slot.clicked = true;
                }
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_点击", "ADMOB_NATIVE", slot.adUnitId);
                AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_NATIVE", "点击_" + slot.placement, slot.adUnitId);
                if (adStateListener != null) {
                    adStateListener.onAdClick(AdType.AdMobNativeAN, slot.position);
                }
            }
        }).build();
        AdRequest.Builder requestBuilder = new AdRequest.Builder();
        ArrayList<String> testDeviceIdList = AdAppHelper.getTestDeviceIdList(AdNetwork.AdMob);
        for (String id : testDeviceIdList) {
            requestBuilder.addTestDevice(id);
        }
        adLoader.loadAd(requestBuilder.build());
        AdAppHelper.getInstance(context).logEvent("ADSDK_广告位_请求", "ADMOB_NATIVE", slot.adUnitId);
        if (adStateListener != null) {
            adStateListener.onAdRequest(AdType.AdMobNativeAN, slot.adUnitId);
        }
    }

    /**
     * Inflates the layout for the requested height and style, binds the slot's ad into it, and
     * stores the new view on the slot. Returns false when the slot has no ad. A bind failure logs
     * the stack trace, clears loaded and returns false, so the rotation treats the slot as
     * unloaded.
     */
    private boolean inflateNativeAd(NativeSlot slot, int height, NativeStyle style) {
        int layoutId = R.layout.adsplugin_native_match_parent_ad_layout_admob;
        if (slot.nativeAd != null) {
            if (style == NativeStyle.StyleNull) {
                // With StyleNull the height picks the layout. Example: 80 uses the 80 layout,
                // while 120 matches no case and falls back to the match-parent layout, the same as
                // AUTO_HEIGHT.
                switch (height) {
                    case 50:
                        layoutId = R.layout.adsplugin_native_50_ad_layout_admob;
                        break;
                    case 80:
                        layoutId = R.layout.adsplugin_native_80_ad_layout_admob;
                        break;
                    case 150:
                        layoutId = R.layout.adsplugin_native_150_ad_layout_admob;
                        break;
                    case 180:
                        layoutId = R.layout.adsplugin_native_180_ad_layout_admob;
                        break;
                    case 250:
                        layoutId = R.layout.adsplugin_native_250_ad_layout_admob;
                        break;
                    case 300:
                        layoutId = R.layout.adsplugin_native_300_ad_layout_admob;
                        break;
                    case AdSize.AUTO_HEIGHT:
                        layoutId = R.layout.adsplugin_native_match_parent_ad_layout_admob;
                        break;
                    default:
                        layoutId = R.layout.adsplugin_native_match_parent_ad_layout_admob;
                        break;
                }
            } else {
                switch (style) {
                    case Style1:
                        layoutId = R.layout.adsplugin_native_for_game_1_admob_layout;
                        break;
                    case Style2:
                        layoutId = R.layout.adsplugin_native_for_game_2_admob_layout;
                        break;
                    case Style3:
                        layoutId = R.layout.adsplugin_native_for_game_3_admob_layout;
                        break;
                    case Style4:
                        layoutId = R.layout.adsplugin_native_for_game_4_admob_layout;
                        break;
                    case StyleForTranslate:
                        layoutId = R.layout.adsplugin_native_80_ad_layout_admob_for_translate;
                        break;
                    // Styles without a case keep the match-parent layout chosen at the start.
                    default:
                        break;
                }
            }
            // Inflated with no parent; bindNativeAdView attaches the view to the slot's container.
            UnifiedNativeAdView parent = (UnifiedNativeAdView) LayoutInflater.from(context).inflate(layoutId, null);
            try {
                bindNativeAdView(slot, parent, slot.position, height, style);
            } catch (Exception e) {
                StackTraceElement[] stackTrace = e.getStackTrace();
                if (stackTrace != null) {
                    for (StackTraceElement element : stackTrace) {
                        AdAppHelper.getInstance(context).debugLog(element.toString());
                    }
                }
                slot.loaded = false;
                return false;
            }
            slot.adView = parent;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills an inflated UnifiedNativeAdView with the slot's ad and places it in the slot's
     * container. It throws, which makes inflateNativeAd fail, when the layout has an image view
     * but the ad has neither video nor images. It also throws when the inflated view is not
     * VISIBLE.
     */
    private void bindNativeAdView(NativeSlot slot, UnifiedNativeAdView adView, int position, int height, NativeStyle style) throws Exception {
        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        TextView headlineView = (TextView) adView.findViewById(R.id.ads_plugin_native_ad_title);
        TextView bodyView = (TextView) adView.findViewById(R.id.ads_plugin_native_ad_body);
        MediaView mainMediaView = (MediaView) adView.findViewById(R.id.ads_plugin_native_ad_media);
        ImageView mainImageView = (ImageView) adView.findViewById(R.id.ads_plugin_native_main_image);
        TextView callToActionView = (TextView) adView.findViewById(R.id.ads_plugin_native_ad_call_to_action);
        ImageView iconView = (ImageView) adView.findViewById(R.id.ads_plugin_native_ad_icon);
        View unitProfileView = adView.findViewById(R.id.ads_plugin_native_ad_unit);
        // Read first, because whether the ad has video content decides which media branch below
        // runs.
        VideoController videoController = slot.nativeAd.getVideoController();

        // 随机CTA
        int chance = new Random().nextInt(100);
        // With clickRate = 40, about 40 of 100 bindings register the text, media and icon
        // views with the ad view. The rest still fill in the texts but leave those views
        // unregistered.
        if (chance < config.adControl.clickRate) {
            adView.setCallToActionView(callToActionView);
            if (mainMediaView != null) {
                adView.setMediaView(mainMediaView);
            } else if (mainImageView != null) {
                adView.setImageView(mainImageView);
            }

            adView.setHeadlineView(headlineView);
            adView.setBodyView(bodyView);
            if (iconView != null) {
                adView.setIconView(iconView);
            }
        }

        // When the ad has no video and the layout has an image view, the first image goes there,
        // and an ad with no images fails the binding. When the ad has video and the layout has a
        // media view, the media view is registered, and the image view, if any, gets the first
        // image when one exists. Other combinations set no media.
        if (!videoController.hasVideoContent() && mainImageView != null) {
            if (mainMediaView != null) {
                adView.setMediaView(mainMediaView);
            }
            List<NativeAd.Image> images = slot.nativeAd.getImages();
            if (images.size() > 0) {
                mainImageView.setImageDrawable(images.get(0).getDrawable());
            } else {
                throw new Exception("Native Ad No Images");
            }
        } else if (videoController.hasVideoContent() && mainMediaView != null) {
            adView.setMediaView(mainMediaView);
            if (mainImageView != null) {
                List<NativeAd.Image> images = slot.nativeAd.getImages();
                if (images.size() > 0) {
                    mainImageView.setImageDrawable(images.get(0).getDrawable());
                }
            }
        }

        if (headlineView != null) {
            headlineView.setText(slot.nativeAd.getHeadline());
        }
        if (bodyView != null) {
            bodyView.setText(slot.nativeAd.getBody());

            // A MarqueeTextView body starts scrolling once its text is set.
            if (bodyView instanceof MarqueeTextView) {
                ((MarqueeTextView) bodyView).startMarquee();
            }
        }
        if (callToActionView != null) {
            callToActionView.setText(slot.nativeAd.getCallToAction());
        }
        if (iconView != null && slot.nativeAd.getIcon() != null) {
            iconView.setImageDrawable(slot.nativeAd.getIcon().getDrawable());
        }
        int backgroundColor = 0;
        boolean setBgColor = false;
        // position indexes the helper's colour lists, and a position beyond a list's length keeps
        // the layout's own colours. Example: a list of length 2 colours positions 0 and 1 only.
        if (AdAppHelper.NATIVE_BG_COLOR_LIST != null && position < AdAppHelper.NATIVE_BG_COLOR_LIST.length) {
            backgroundColor = AdAppHelper.NATIVE_BG_COLOR_LIST[position];
            setBgColor = true;
        }
        if (setBgColor) {
            unitProfileView.setBackgroundColor(backgroundColor);
        }

        boolean setTextColor = false;
        int headlineColor = Color.parseColor("#000000");
        int bodyColor = Color.parseColor("#000000");
        if (AdAppHelper.NATIVE_TEXT_COLOR_LIST != null && position < AdAppHelper.NATIVE_TEXT_COLOR_LIST.length) {
            headlineColor = bodyColor = AdAppHelper.NATIVE_TEXT_COLOR_LIST[position];
            setTextColor = true;
        }
        if (setTextColor) {
            if (headlineView != null) {
                headlineView.setTextColor(headlineColor);
            }
            if (bodyView != null) {
                bodyView.setTextColor(bodyColor);
            }
        }

        // The ad is attached to the view only after all asset views are filled and registered.
        adView.setNativeAd(slot.nativeAd);
        if (slot.container == null) slot.container = new AdContainerView(context);
        slot.container.removeAllViews();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // Styled layouts get a fixed pixel height from dpToPx(height). StyleNull keeps
        // wrap-content unless the height is AUTO_HEIGHT, which fills the parent.
        if (style != NativeStyle.StyleNull) {
            params.height = ViewUtils.dpToPx(height);
        } else {
            if (height == AdSize.AUTO_HEIGHT) {
                params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
        }
        Log.d("AdAppHelper", "adView is visible " + adView.getVisibility());
        // The visibility check runs before addView, so a hidden layout is never added to the
        // container.
        if (adView.getVisibility() != View.VISIBLE) {
            throw new Exception("AdView is GONE");
        }
        slot.container.addView(adView, params);
        slot.style = style;
    }

    /**
     * Counts loaded interstitial slots in the position without the blacklist or instance checks.
     * Example: three slots in position 1, two of them loaded, give 2.
     */
    public int countReadyFull(int position) {
        int ret = 0;
        if (fullSlots != null) {
            for (int i = 0; i < fullSlots.size(); i++) {
                if (fullSlots.get(i).position == position) {
                    if (fullSlots.get(i).loaded) {
                        ret++;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Each listed type code is checked against its own counter. Banner-native and native share
     * maxNativeLoaded; banner and native banner share maxBannerLoaded. Unlisted types never report a
     * limit.
     */
    public boolean isAdLimitReached(AdType adType) {
        AdConfig config = AdAppHelper.getInstance(context).getConfig();
        switch (adType.getType()) {
            case 1:
                return bannerCounter.loadedCount >= config.adControl.maxBannerLoaded;
            case 2:
                return bannerNativeCounter.loadedCount >= config.adControl.maxNativeLoaded;
            case 4:
                return fullCounter.loadedCount >= config.adControl.maxFullLoaded;
            case 15:
                return nativeCounter.loadedCount >= config.adControl.maxNativeLoaded;
            case 19:
                return nativeBannerCounter.loadedCount >= config.adControl.maxBannerLoaded;
            case 18:
                return nativeFullCounter.loadedCount >= config.adControl.maxFullLoaded;
            case 16:
                return videoCounter.loadedCount >= config.adControl.maxVideoLoaded;
            default:
                return false;
        }
    }

    /**
     * Maps a load-failure code to a name for the listener and the logs. Codes 0 to 3 have names,
     * and any other code falls back to the internal-error name, so 7 also becomes
     * ERROR_CODE_INTERNAL_ERROR.
     */
    private String errorCodeName(int errorCode) {
        String name = "ERROR_CODE_INTERNAL_ERROR";
        switch (errorCode) {
            case 0:
                name = "ERROR_CODE_INTERNAL_ERROR";
                break;
            case 1:
                name = "ERROR_CODE_INVALID_REQUEST";
                break;
            case 2:
                name = "ERROR_CODE_NETWORK_ERROR";
                break;
            case 3:
                name = "ERROR_CODE_NO_FILL";
                break;
            default:
                break;
        }
        return name;
    }

    /**
     * One banner or banner-native ad unit. adView is created on the first request and reused;
     * container, width and height are used by banner-native slots only.
     */
    private class BannerSlot {
        private AdView adView;
        private com.welvelio.adsplugin.views.AdContainerView container;
        private String adUnitId;
        private int retryCount;
        private boolean loaded;
        private boolean loading;
        private int position;
        private int index;

        private int width;
        private int height;
        private long loadStartTime;
    }

    /**
     * One interstitial ad unit; interstitialAd stays null until the slot is first requested.
     */
    private class FullSlot {
        public InterstitialAd interstitialAd;
        public String adUnitId;
        public int retryCount;
        public boolean loaded;
        public boolean loading;
        public boolean clicked;
        public int position;
        public int index;
        public long loadedTime;
        public long loadStartTime;
    }

    /**
     * One native or native-banner ad unit. shown, impressionTime, reuseCount and clicked feed
     * isNativeAdUsable. height and style record the last inflation, so repeated hand-outs can skip
     * re-inflating.
     */
    private class NativeSlot {
        private UnifiedNativeAd nativeAd;
        private com.welvelio.adsplugin.views.AdContainerView container;
        private UnifiedNativeAdView adView;
        private String adUnitId;
        private int retryCount;
        private boolean loaded;

        private boolean shown;
        private long impressionTime;
        private boolean clicked;
        private boolean loading;
        private int position;
        private int index;
        private int height;
        private int reuseCount;
        private NativeStyle style = NativeStyle.StyleNull;
        private String placement;
        private long loadStartTime;
    }

    /**
     * One native full-screen ad unit. impressed limits the impression handling to once per loaded
     * ad, and placement carries the show tag to the open event.
     */
    private class NativeFullSlot {
        private UnifiedNativeAd nativeAd;
        private int retryCount;
        private boolean loaded;
        private String adUnitId;
        private int position;
        private boolean impressed;
        private boolean clicked;
        private boolean loading;
        public int index;
        private long loadStartTime;
        private String placement = "";
    }

    /**
     * One app-open ad unit. loadCallback is kept so that every load of the slot answers through
     * the same callback object.
     */
    private class OpenAdSlot {
        private AppOpenAd.AppOpenAdLoadCallback loadCallback;
        private AppOpenAd appOpenAd = null;
        public boolean showing;
        public int retryCount;
        public boolean loaded;
        public boolean loading;
        public String adUnitId;
        public int position;
        public int index;
        public long loadedTime;
        public long loadStartTime;
    }

    /**
     * The single rewarded-video slot. adUnitIds is the rotation list, adUnitId is the id of the
     * request in flight or the ad loaded, and rewarded says whether the current video has paid
     * out.
     */
    private class VideoSlot {
        public RewardedVideoAd rewardedVideoAd;
        public ArrayList<String> adUnitIds;
        public String adUnitId;
        public int retryCount;
        public boolean loaded;
        public boolean loading;
        public boolean rewarded;
        public long loadStartTime;
    }
}
