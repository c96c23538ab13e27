/*
 * Sets up the ads plugin for a test. Constructing it stores a config under ad_config in the
 * ourdefault_game_config preferences, reloads the shared AdAppHelper, and points the helper's
 * static FIREBASE hook at the logged list. The listener turns each manager callback into one
 * string in events, so tests can compare plain string lists. Because the helper instance and
 * FIREBASE are shared, each new instance redirects logging away from any earlier one.
 */
package com.welvelio.adsplugin.ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.ads.StandInAd;
import com.google.android.gms.ads.MobileAds;
import com.welvelio.adsplugin.ads.listener.AdStateListener;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores an ad config as the app does and records what the managers report: their listener
 * events and their analytics events.
 */
public class AdsTestSupport {
    public final android.app.Application app = RuntimeEnvironment.getApplication();
    public final AdAppHelper helper = AdAppHelper.getInstance(app);
    public final List<String> events = new ArrayList<>();
    public final List<String> logged = new ArrayList<>();

    /**
     * The position and id overloads share the same prefix, so both "loaded AdMobFull 0" and
     * "loaded AdMobFull f1" can appear in events.
     */
    public final AdStateListener listener = new AdStateListener() {
        public void onAdRequest(AdType t, String id) { events.add("request " + t + " " + id); }
        public void onAdLoaded(AdType t, int position) { events.add("loaded " + t + " " + position); }
        public void onAdLoaded(AdType t, String id) { events.add("loaded " + t + " " + id); }
        public void onAdLoadFailed(AdType t, int position, String error) { events.add("failed " + t + " " + position + " " + error); }
        public void onAdLoadFailed(AdType t, String id, String error) { events.add("failed " + t + " " + id + " " + error); }
        public void onAdOpen(AdType t, int position) { events.add("open " + t + " " + position); }
        public void onAdOpen(AdType t, int position, String placement) { events.add("open " + t + " " + position + " " + placement); }
        public void onAdClick(AdType t, int position) { events.add("click " + t + " " + position); }
        public void onAdClosed(AdType t, int position) { events.add("closed " + t + " " + position); }
    };

    /** Stores config (lenient JSON) under the plugin's key and reloads it; the stand-ins answer loads. */
    public AdsTestSupport(String config) {
        MobileAds.failNextLoads(0, 0);
        StandInAd.failNextLoads(0, 0);
        app.getSharedPreferences("ourdefault_game_config", 0).edit().putString("ad_config", config).commit();
        helper.reloadConfig();
        // Each event becomes category|action|label, the form the tests search for.
        AdAppHelper.FIREBASE = (category, action, label) -> logged.add(category + "|" + action + "|" + label);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts exact matches only; a line that merely contains text is not counted.
     */
    public long count(List<String> list, String text) {
        return list.stream().filter(s -> s.equals(text)).count();
    }
}
