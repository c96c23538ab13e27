package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point: it only remembers that it was initialised.
 */
public class FacebookSdk {
    private static boolean initialized;

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
