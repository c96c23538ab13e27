/*
 * Robolectric tests for the game's MainActivity and its app start. Analytics and Unity calls are
 * read back from ShadowLog by tag, and started activities are read from the activity shadow.
 * Helpers join log messages, find the first line of a named event, re-run the ads plugin's init,
 * and run the main looper so that posted ad callbacks happen. Some tests write the
 * SharedPreferences keys that the app reads before they build the activity.
 */
package com.galvarex.spidersolitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.FacebookSdk;
import com.welvelio.adsplugin.ads.AdAppHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Joins every message logged under tag, one per line, so that a single contains check can
     * search all of them.
     */
    private static String logs(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            text.append(item.msg).append('\n');
        }
        return text.toString();
    }

    /** The first line logged under tag that starts with the event's name, or null. */
    private static String event(String tag, String name) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // The trailing space keeps a name such as click1 from matching a longer one such as
            // click10.
            if (item.msg.startsWith(name + " ")) {
                return item.msg;
            }
        }
        return null;
    }

    /** Restarts the plugin as MyApplication does: its ads are requested, none has answered. */
    private void reInit() {
        AdAppHelper helper = AdAppHelper.getInstance(app);
        helper.init(helper.getTermConfig());
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due, including ad callbacks posted
        // during the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appStartSetsUpSdksAnalyticsAndTheAdsPlugin() {
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(logs("AppEventsLogger").contains("activateApp"));
        assertSame(Firebase.getInstance(app), AdAppHelper.FIREBASE);
        AdAppHelper helper = AdAppHelper.getInstance(app);
        assertEquals("Spider Solitaire", helper.getTermConfig().appName);
        assertEquals(MainActivity.class.getName(), helper.getTermConfig().mainIntent.getComponent().getClassName());
        // No banner exists until the looper has run the queued load.
        assertNull(helper.getBanner());
        idle();
        assertNotNull(helper.getBanner());
    }

    @Test
    public void splashGoesToTheGameOnceThePrivacyIsAccepted() {
        // commit writes synchronously, so the splash reads the flag when it is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adsplugin_privacy_accepted", true).commit();
        MySplashActivity splash = Robolectric.buildActivity(MySplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void onCreateStoresTheDayAndLogsALaunchFromANotification() {
        Intent intent = new Intent(app, MainActivity.class).putExtra("click", 1).putExtra("dayNum", 7);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The day is stored as month:day of the current date, e.g. 03:07.
        assertEquals(new SimpleDateFormat("MM:dd").format(new Date()),
                PreferenceManager.getDefaultSharedPreferences(app).getString("day", null));
        // The extras click=1 and dayNum=7 produce an event named click1 that carries vipid=7 and
        // space=1.
        String click = event("FirebaseAnalytics", "click1");
        assertTrue(click, click.contains("vipid=7") && click.contains("space=1"));

        ShadowLog.clear();
        // Without those extras, no click event is logged.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(event("FirebaseAnalytics", "click1"));
    }

    @Test
    public void adControlParamsReadTheStoredSwitches() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nothing stored, the empty argument yields the defaults: twelve keys in all.
        JSONObject defaults = new JSONObject(activity.getAdControlParams(""));
        assertTrue(defaults.getBoolean("newGame"));
        assertFalse(defaults.getBoolean("exit"));
        assertFalse(defaults.getBoolean("threeCards"));
        assertTrue(defaults.getBoolean("winGame"));
        assertEquals(5, defaults.getInt("undoHitInterval"));
        assertEquals(12, defaults.length());

        // Stored strings are parsed, so "1" reads as true for exit and "9" as 9; "yes" reads as
        // false for newGame, which defaults to true.
        app.getSharedPreferences("ourdefault_game_config", 0).edit()
                .putString("ad_exit", "1").putString("ad_undo_hit_interval", "9").putString("ad_new_game", "yes").commit();
        JSONObject stored = new JSONObject(activity.getAdControlParams(""));
        assertTrue(stored.getBoolean("exit"));
        assertEquals(9, stored.getInt("undoHitInterval"));
        assertFalse(stored.getBoolean("newGame"));
    }

    @Test
    public void fullScreenAdReportsToUnityAndLogsOnlyWhenShown() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.showFullScreen("game", "replay");
        idle();
        idle();
        // When an ad was shown, the Unity report ends in yes and the ADS event carries vipid and
        // space from the two arguments.
        assertTrue(logs("Unity").contains("MetaUnity.OtherFullScreenAds(replay,yes)"));
        String ads = event("FirebaseAnalytics", "ADS");
        assertTrue(ads, ads.contains("vipid=game") && ads.contains("space=replay"));

        ShadowLog.clear();
        // After reInit no ad has answered yet, so the report ends in no and no ADS event is
        // logged.
        reInit();
        activity.showFullScreen("game", "win");
        idle();
        assertTrue(logs("Unity").contains("MetaUnity.OtherFullScreenAds(win,no)"));
        assertNull(event("FirebaseAnalytics", "ADS"));
    }

    @Test
    public void bannerContainerIsAddedOnceAndShownOrHidden() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        reInit();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Children are counted before any banner call; hideBanner and visibilityBanner must not
        // add a container before showBanner has run.
        int children = decor.getChildCount();
        activity.hideBanner();
        activity.visibilityBanner();
        assertEquals(children, decor.getChildCount());

        activity.showBanner();
        // showBanner appends one FrameLayout at the end of the decor view, pinned bottom-center
        // with a 50 dp height, and it stays empty until a banner has loaded.
        FrameLayout container = (FrameLayout) decor.getChildAt(children);
        assertEquals(0, container.getChildCount());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
        assertEquals(Utils.dip2px(activity, 50), params.height);

        idle();
        activity.hideBanner();
        assertEquals(View.GONE, container.getVisibility());
        activity.visibilityBanner();
        assertEquals(View.VISIBLE, container.getVisibility());
        // A second showBanner reuses the same container and puts the loaded banner inside it.
        activity.showBanner();
        assertEquals(children + 1, decor.getChildCount());
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void googlePlayOpensTheStorePageAndSurvivesNoHandler() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.startGooglePlay();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.galvarex.spidersolitaire.game", intent.getDataString());

        // With activity checking on and no store app installed, starting the intent throws;
        // startGooglePlay must catch this and start nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.startGooglePlay();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void logEventReachesAnalyticsInBothForms() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The three-argument form logs vipid and space; the two-argument form logs only space,
        // right after the event name.
        activity.logEvent("level_done", "vip3", "menu");
        activity.logEvent("opened", "daily");
        String events = logs("FirebaseAnalytics");
        assertTrue(events, events.contains("level_done") && events.contains("vipid=vip3") && events.contains("space=menu"));
        assertTrue(events, events.contains("opened space=daily"));
    }
}
