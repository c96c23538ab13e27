package com.welvelio.adsplugin.utils;

import android.util.Log;

/**
 * Logs the plugin's start-up steps.
 */
public class StepLogger {
    public static void log(String step) {
        // Logged at debug level under the tag StepLogger.
        Log.d("StepLogger", step);
    }
}
