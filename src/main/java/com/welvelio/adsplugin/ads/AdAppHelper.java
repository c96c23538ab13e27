package com.welvelio.adsplugin.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.welvelio.adsplugin.ads.entity.AdUnitMetrics;
import com.welvelio.adsplugin.ads.entity.AppWelcomeConfig;
import com.welvelio.adsplugin.ads.listener.AdStateListener;
import com.welvelio.adsplugin.ads.listener.LoadingFinishListener;
import com.welvelio.adsplugin.ads.listener.ShowFullAdCallback;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The plugin's facade for the host app: it holds the ad config and the two ad managers, and shows
 * full-screen ads and banners for the app.
 */
public class AdAppHelper {
    /**
     * Receives the plugin's analytics events; the host app sets it before init.
     */
    public interface FirebaseLogger {
        void logEvent(String category, String action, String label);
    }

    public static FirebaseLogger FIREBASE;
    /**
     * Background and text colours of native ads, by position; null keeps the layouts' own.
     */
    public static int[] NATIVE_BG_COLOR_LIST;
    public static int[] NATIVE_TEXT_COLOR_LIST;
    /**
     * Corner of AdMob's ad choices icon: 1 is top right.
     */
    public static int mAdMobAdChoicesPosition = 1;
    public static boolean CoverMaskAd;

    /**
     * The settings live as strings in this SharedPreferences file; the ad config as JSON under
     * CONFIG_KEY, else the default that ships in the assets.
     */
    private static final String PREFS_NAME = "ourdefault_game_config";
    private static final String CONFIG_KEY = "ad_config";
    private static final String DEFAULT_CONFIG_ASSET = "adsplugin_default_config.json";

    private static AdAppHelper instance;

    private final Context context;
    private AppWelcomeConfig termConfig;
    private AdConfig config = new AdConfig();
    private FacebookAdManager facebookAdManager;
    private AdMobAdManager adMobAdManager;
    private AdPreloader adPreloader;
    private String currentBannerId = "";
    private long lastNativeActiveTime;
    private final HashMap<String, Long> firstLoadStartTimes = new HashMap<>();
    private ShowFullAdCallback fullAdCallback;
    private boolean fullAdOpened;

    private AdAppHelper(Context context) {
        this.context = context;
    }

    /**
     * One helper for the application; a new application (as in a fresh process) gets a new one.
     */
    public static synchronized AdAppHelper getInstance(Context context) {
        // Falls back to the given context when it has no application context. Contexts are
        // compared by identity below, so a different one replaces the helper, its config and its
        // managers.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new AdAppHelper(appContext);
        }
        return instance;
    }

    /**
     * Only valid after getInstance has run; before that, instance is null.
     */
    public static Context getContext() {
        return instance.context;
    }

    /**
     * Returns a new list on every call, so callers may change it without touching the config.
     */
    public static ArrayList<String> getTestDeviceIdList(AdNetwork network) {
        AdConfig adConfig = instance.config;
        return new ArrayList<>(network.getValue() == AdNetwork.FACEBOOK ? adConfig.facebookTestDevices : adConfig.adMobTestDevices);
    }

    /**
     * Keeps the welcome config, loads the ad config, creates the ad managers and starts loading
     * full-screen ads and banners.
     */
    public void init(AppWelcomeConfig welcomeConfig) {
        termConfig = welcomeConfig;
        // The managers are still null here, so reloadConfig skips its manager refresh on this
        // first call.
        reloadConfig();
        facebookAdManager = new FacebookAdManager(context);
        adMobAdManager = new AdMobAdManager(context);
        adPreloader = new AdPreloader(facebookAdManager, adMobAdManager);
        // Listeners are set before any load starts, so the first load results reach innerListener
        // and the preloader.
        facebookAdManager.setStateListener(innerListener);
        adMobAdManager.setAdStateListener(innerListener);
        facebookAdManager.setFullEnabled(true);
        adMobAdManager.setFullEnabled(true);
        facebookAdManager.setBannerEnabled(true);
        adMobAdManager.setBannerEnabled(true);
        adMobAdManager.loadFull();
        facebookAdManager.loadFull();
        loadNewBanner();
    }

    public AppWelcomeConfig getTermConfig() {
        return termConfig;
    }

    public AdConfig getConfig() {
        return config;
    }

    /**
     * Builds the config from the stored JSON, or from the shipped default when none is stored or
     * it cannot be read; the managers then rebuild their slots from it and may retry.
     */
    public void reloadConfig() {
        try {
            String stored = getCustomCtrlValue(CONFIG_KEY, null);
            // A stored value that is not valid JSON, or that parse rejects, drops to the catch and
            // the shipped default is used.
            config = AdConfig.parse(new JSONObject(stored != null ? stored : readDefaultConfig()));
        } catch (Exception e) {
            debugLog("Stored ad config unreadable, using the default: " + e.getMessage());
            try {
                config = AdConfig.parse(new JSONObject(readDefaultConfig()));
            } catch (Exception ignored) {
                // If the shipped asset also fails, every field keeps the default from AdConfig.
                config = new AdConfig();
            }
        }
        // Both managers are created together in init, so a non-null adMobAdManager means
        // facebookAdManager is set too.
        if (adMobAdManager != null) {
            adMobAdManager.refreshAdLists();
            adMobAdManager.resetRetryCounters();
            facebookAdManager.refreshSlots();
            facebookAdManager.resetFailCounts();
        }
    }

    private String readDefaultConfig() throws Exception {
        try (InputStream in = context.getAssets().open(DEFAULT_CONFIG_ASSET)) {
            // The "\A" delimiter makes the whole stream a single token. An empty asset throws
            // here, and the caller's catch handles it.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * The stored setting for key, or defaultValue when it is unset or empty.
     */
    public String getCustomCtrlValue(String key, String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reading with "" as the default makes a missing key and an empty value behave the same.
        String value = preferences.getString(key, "");
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * Shows a ready interstitial, AdMob's first, with where as its placement. The callback hears
     * true once that ad has opened and closed, and false when none is ready or it closed unopened.
     */
    public void showFullAd(String where, ShowFullAdCallback callback) {
        if (adMobAdManager != null && adMobAdManager.hasFullReady()) {
            // The callback is stored before the show starts, so the open and close events of that
            // show find it.
            startFullAd(callback);
            adMobAdManager.showFirstFull(where);
        } else if (facebookAdManager != null && facebookAdManager.isFullAnyReady()) {
            startFullAd(callback);
            facebookAdManager.showFullByPlacement(where);
        } else {
            // Nothing is stored here, so the callback hears false at once.
            callback.finish(false);
        }
    }

    private void startFullAd(ShowFullAdCallback callback) {
        // A newer show replaces an earlier callback that has not been answered; that earlier
        // callback never hears back.
        fullAdCallback = callback;
        fullAdOpened = false;
    }

    public void loadNewBanner() {
        if (adMobAdManager != null) {
            adMobAdManager.loadBanner();
            facebookAdManager.loadBanner();
        }
    }

    /**
     * A loaded banner, AdMob's first, or null when none is loaded.
     */
    public View getBanner() {
        if (adMobAdManager == null) {
            return null;
        }
        View banner = adMobAdManager.getBannerView();
        return banner != null ? banner : facebookAdManager.getBannerView();
    }

    public void logEvent(String category, String action, String label) {
        if (FIREBASE != null) {
            FIREBASE.logEvent(category, action, label);
        }
    }

    public void debugLog(String message) {
        Log.d("AdAppHelper", message);
    }

    /**
     * The plugin has no quit state of its own: the host ends its process to quit.
     */
    public boolean isAppQuit() {
        return false;
    }

    public boolean inBlackList(String adUnitId) {
        return config.blackList.contains(adUnitId);
    }

    /**
     * Notes when an ad unit was first set up, once per unit, for its first-load report.
     */
    public void setFirstLoadAdStates(String adUnitId) {
        // Only the first call per unit counts; later calls keep the original start time.
        if (!firstLoadStartTimes.containsKey(adUnitId)) {
            firstLoadStartTimes.put(adUnitId, System.currentTimeMillis());
        }
    }

    /**
     * Reports the first answer of an ad unit, with the seconds it took; later answers are not
     * reported.
     */
    public void uploadFirstLoadAdStates(String adUnitId, boolean success) {
        Long start = firstLoadStartTimes.get(adUnitId);
        // A unit that setFirstLoadAdStates never saw has no start time and is never reported.
        // Setting the time to 0 marks the unit as reported. For example, a start 12,500 ms earlier
        // yields "12s", because the division truncates.
        if (start != null && start > 0) {
            firstLoadStartTimes.put(adUnitId, 0L);
            logEvent("ADSDK_首次加载", (success ? "成功_" : "失败_") + (System.currentTimeMillis() - start) / 1000 + "s", adUnitId);
        }
    }

    public String getCurrentBannerId() {
        return currentBannerId;
    }

    public void setCurrentBannerId(String currentBannerId) {
        this.currentBannerId = currentBannerId;
    }

    public AdStateListener getInnerListener() {
        return innerListener;
    }

    public void setLastNativeActiveTime() {
        lastNativeActiveTime = System.currentTimeMillis();
    }

    public int getNativeReusedCount(String adUnitId) {
        Integer count = config.nativeReusedCounts.get(adUnitId);
        // A per-unit value from the config wins; otherwise the adControl default applies, 3 unless
        // configured.
        return count != null ? count : config.adControl.nativeReusedCount;
    }

    public int getNativeIdSwitchTime(String adUnitId) {
        Integer time = config.nativeIdSwitchTimes.get(adUnitId);
        return time != null ? time : config.adControl.nativeIdSwitchTime;
    }

    public AdUnitMetrics getAdUnitMetrics(String adUnitId) {
        for (AdUnitMetrics metrics : config.unitMetrics) {
            if (metrics.adUnitId.equals(adUnitId)) {
                return metrics;
            }
        }
        // Returns null for a unit that has no configured metrics.
        return null;
    }

    /**
     * The configured unit metrics, lowest score first.
     */
    public ArrayList<AdUnitMetrics> getAppAdUnitMetricSort() {
        // Sorts a copy so the config's own order is left as it is. List.sort is stable, so units
        // with equal scores keep their config order.
        ArrayList<AdUnitMetrics> sorted = new ArrayList<>(config.unitMetrics);
        sorted.sort((a, b) -> Integer.compare(a.score, b.score));
        return sorted;
    }

    public LoadingFinishListener getFacebookLoadingListener() {
        // Needs init to have run, since facebookAdManager is created there.
        return facebookAdManager.getLoadingFinishListener();
    }

    public void setFacebookLoadingListener(LoadingFinishListener listener) {
        facebookAdManager.setLoadingFinishListener(listener);
    }

    /**
     * No click background is configured for native ads: -1.
     */
    public int getNativeBackgroundResourceId() {
        return -1;
    }

    /**
     * Hears every ad event of the managers and the plugin's own screens: it finishes a pending
     * showFullAd when its interstitial closes, and preloads once an ad has loaded.
     */
    private final AdStateListener innerListener = new AdStateListener() {
        @Override
        public void onAdRequest(AdType adType, String adUnitId) {
            debugLog(adType + " request " + adUnitId);
        }

        @Override
        public void onAdLoaded(AdType adType, int position) {
            debugLog(adType + " loaded at " + position);
            // Posted: the manager counts the loaded ad only after this callback returns.
            new Handler(Looper.getMainLooper()).post(adPreloader::preloadAds);
        }

        @Override
        public void onAdLoaded(AdType adType, String adUnitId) {
            debugLog(adType + " loaded " + adUnitId);
        }

        @Override
        public void onAdLoadFailed(AdType adType, int position, String error) {
            debugLog(adType + " failed at " + position + ": " + error);
        }

        @Override
        public void onAdLoadFailed(AdType adType, String adUnitId, String error) {
            debugLog(adType + " failed " + adUnitId + ": " + error);
        }

        @Override
        public void onAdOpen(AdType adType, int position) {
            // Delegates with an empty placement so that both overloads mark an open in the same
            // way.
            onAdOpen(adType, position, "");
        }

        @Override
        public void onAdOpen(AdType adType, int position, String placement) {
            debugLog(adType + " open at " + position + " " + placement);
            // Only the two interstitial types count. The native full-screen activities report
            // AdMobNativeFull and FacebookNativeFull, which never set this flag or answer
            // fullAdCallback.
            if (adType == AdType.AdMobFull || adType == AdType.FacebookFull) {
                fullAdOpened = true;
            }
        }

        @Override
        public void onAdClick(AdType adType, int position) {
            debugLog(adType + " click at " + position);
        }

        @Override
        public void onAdClosed(AdType adType, int position) {
            debugLog(adType + " closed at " + position);
            if ((adType == AdType.AdMobFull || adType == AdType.FacebookFull) && fullAdCallback != null) {
                // The field is cleared before the call, so a repeated close cannot answer twice. A
                // callback that starts another showFullAd also installs its own callback rather
                // than losing it.
                ShowFullAdCallback callback = fullAdCallback;
                fullAdCallback = null;
                callback.finish(fullAdOpened);
            }
        }
    };
}
