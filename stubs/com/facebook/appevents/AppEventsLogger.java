package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

import com.facebook.FacebookSdk;

/**
 * Stand-in for Facebook's app event logger: activation is written to the log, and, as in the
 * SDK, it needs an initialised SDK.
 */
public class AppEventsLogger {
    public static void activateApp(Application application) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("The SDK has not been initialized");
        }
        Log.i("AppEventsLogger", "activateApp " + application.getPackageName());
    }
}
