package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Not part of the SDK: the shared working of the Audience Network stand-ins. A load answers
 * onAdLoaded on the main looper, unless a test has asked for failures with failNextLoads.
 */
public final class StandInAd {
    private static int failuresLeft;
    private static int failureCode;
    static boolean closeVideoEarly;

    /** Test hook of the stand-in: the next count loads fail with errorCode (1002 is no fill). */
    public static void failNextLoads(int count, int errorCode) {
        failuresLeft = count;
        failureCode = errorCode;
    }

    /** Test hook of the stand-in: the next rewarded video closes without completing. */
    public static void closeNextVideoEarly() {
        closeVideoEarly = true;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static void load(final Ad ad, final AdListener listener, final Runnable onLoaded) {
        final int code = failuresLeft > 0 ? failureCode : -1;
        if (failuresLeft > 0) {
            failuresLeft--;
        }
        post(() -> {
            if (code >= 0) {
                listener.onError(ad, new AdError(code, code == 1002 ? "No Fill" : "Error " + code));
            } else {
                onLoaded.run();
                listener.onAdLoaded(ad);
            }
        });
    }
}
