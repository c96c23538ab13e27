/*
 * Sends the game's analytics events, including the ones the ads plugin reports through its
 * FirebaseLogger interface, to one FirebaseAnalytics instance. getInstance creates the single
 * helper lazily, under a lock, from the application context. Each logEvent overload puts its
 * strings into a Bundle under fixed keys and logs it under the event name.
 */
package com.galvarex.spidersolitaire.game;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.welvelio.adsplugin.ads.AdAppHelper;

/**
 * The game's analytics: events go to Firebase Analytics, the ads plugin's events included.
 */
public class Firebase implements AdAppHelper.FirebaseLogger {
    private static Firebase instance;
    private final FirebaseAnalytics analytics;

    private Firebase(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized Firebase getInstance(Context context) {
        if (instance == null) {
            instance = new Firebase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The plugin calls this positionally, so its category becomes the event name, its action the
     * vipid parameter and its label the space parameter.
     */
    @Override
    public void logEvent(String event, String vipid, String space) {
        Bundle params = new Bundle();
        params.putString("vipid", vipid);
        params.putString("space", space);
        analytics.logEvent(event, params);
    }

    public void logEvent(String event, String space) {
        Bundle params = new Bundle();
        params.putString("space", space);
        analytics.logEvent(event, params);
    }
}
