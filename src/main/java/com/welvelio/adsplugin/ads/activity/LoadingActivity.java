/*
 * Shows a timed loading screen in one of three ways. Two static methods add a full-screen view
 * straight to the WindowManager as a system overlay, and the activity itself is the third. Each
 * path inflates a loading layout, reads a duration from the AdConfig held by AdAppHelper and adds
 * a random extra delay. When the layout's timer view is found, it also removes itself once that
 * delay ends. The overlay methods need draw-over-apps permission on Android 6.0 and above, and
 * they return false when it is missing or any step throws. The activity keeps a static showing
 * flag from onCreate to onDestroy, and on timeout it fires and clears the listener stored in
 * AdAppHelper before finishing.
 */
package com.welvelio.adsplugin.ads.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.AdAppHelper;
import com.welvelio.adsplugin.ads.AdConfig;
import com.welvelio.adsplugin.ads.listener.LoadingFinishListener;
import com.welvelio.adsplugin.views.GifView;

import java.util.Random;

public class LoadingActivity extends Activity {
    /**
     * Static, so it is shared by every instance. Only the activity path sets or clears it; neither
     * overlay method touches it.
     */
    private static boolean showing;

    /**
     * True while the loading screen is up, from its creation until it is destroyed.
     */
    public static boolean isShowing( Context context ) {
        return showing;
    }

    /**
     * 显示点击蒙层
     */
    public static boolean showClickLoadingOverlay( Context context ) {
        // Returns true once the view has been added. Returns false when the inflater is missing or
        // overlay permission is denied, and also when any call throws, because the outer catch
        // swallows every exception.
        try {
            LayoutInflater layoutInflater = LayoutInflater.from( context );
            if ( layoutInflater == null ) {
                return false;
            }
            // Settings.canDrawOverlays only exists from API 23, so the check is skipped on older
            // versions.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                if ( !Settings.canDrawOverlays( context ) ) {
                    return false;
                }
            }

            final View adsplugin_click_loading_activity = layoutInflater.inflate(R.layout.adsplugin_click_loading_activity, null);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // API 26 and later reject TYPE_SYSTEM_ALERT for apps and require
            // TYPE_APPLICATION_OVERLAY, while older versions need the legacy type.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            layoutParams.format = PixelFormat.RGBA_8888;
            // Dims what lies behind and covers the whole screen, status bar area included, and the
            // window can also appear over the lock screen.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            windowManager.addView(adsplugin_click_loading_activity, layoutParams);
            Random random = new Random();
            AdConfig adConfig = AdAppHelper.getInstance(context).getConfig();
            // Worked example: a clickLoadingDuration of 800 gives 800 plus nextInt(500), so 800 to
            // 1299 ms. Zero or negative gives 500 to 999 ms. If the config or its loadingSettings
            // is null, the inner catch leaves exactly 500 ms with no random part.
            int dismissDelay = 500;
            try {
                if ( adConfig.loadingSettings.clickLoadingDuration > 0 ) {
                    dismissDelay = adConfig.loadingSettings.clickLoadingDuration;
                } else {
                    dismissDelay = 500;
                }
                dismissDelay += random.nextInt( 500 );
            } catch ( Exception e ) {
            }

            // The removal is posted on the overlay's loading view, so it runs on the UI thread
            // after dismissDelay ms and takes the whole inflated overlay off the window manager.
            View rootView = adsplugin_click_loading_activity.findViewById( R.id.loading );
            if ( rootView != null ) {
                rootView.postDelayed( new Runnable() {
                    @Override
                    public void run () {
                        windowManager.removeView(adsplugin_click_loading_activity);
                    }
                }, dismissDelay );

            }

            return true;

        } catch ( Exception e ) {
        }
        return false;
    }


    /**
     * 显示loading蒙层
     */
    public static boolean showLoadingOverlay( Context context ) {
        // Same steps as showClickLoadingOverlay, but with the full loading layout, a longer delay
        // and a gif chosen from the config.
        try {
            LayoutInflater layoutInflater = LayoutInflater.from( context );
            if ( layoutInflater == null ) {
                return false;
            }
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                if ( !Settings.canDrawOverlays( context ) ) {
                    return false;
                }
            }

            final View adsplugin_loading_activity = layoutInflater.inflate(R.layout.adsplugin_loading_activity, null);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
                layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            }
            layoutParams.format = PixelFormat.RGBA_8888;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_FULLSCREEN
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;

            layoutParams.gravity = Gravity.START | Gravity.TOP;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

            windowManager.addView(adsplugin_loading_activity, layoutParams);


            Random random = new Random();
            AdConfig adConfig = AdAppHelper.getInstance(context).getConfig();
            // A loadingDuration of 3000 gives 3000 to 3999 ms. Zero or negative keeps 2000, giving
            // 2000 to 2999 ms. A null config or loadingSettings stops at exactly 2000, because the
            // catch skips the random part.
            int dismissDelay = 2000;

            try {
                if ( adConfig.loadingSettings.loadingDuration > 0 ) {
                    dismissDelay = adConfig.loadingSettings.loadingDuration;
                }
                dismissDelay += random.nextInt( 1000 );
            } catch ( Exception e ) {
            }

            GifView gif1 = adsplugin_loading_activity.findViewById( R.id.gif1 );

            if ( gif1 != null ) {
                // Type 1 selects adsplugin_gif_321. Any other value, including 0, or missing
                // settings select the default loading gif.
                if ( adConfig != null && adConfig.loadingSettings != null && adConfig.loadingSettings.loadingGifType == 1 ) {
                    gif1.setGifResource( R.drawable.adsplugin_gif_321 );
                } else {
                    gif1.setGifResource( R.drawable.adsplugin_gif_loading );
                }
                // Removal is tied to the gif view, so the overlay is taken down on the UI thread
                // after dismissDelay ms.
                gif1.postDelayed( new Runnable() {
                    @Override
                    public void run () {
                        windowManager.removeView(adsplugin_loading_activity);
                    }
                }, dismissDelay );

            }

            return true;

        } catch ( Exception e ) {
        }
        return false;
    }

    /**
     * Back is swallowed, so the screen cannot be dismissed early and closes only through its
     * timer.
     */
    @Override
    public void onBackPressed () {
    }

    @Override
    protected void onDestroy () {
        // Pairs with the assignment in onCreate, so isShowing turns false as soon as teardown
        // starts.
        showing = false;
        super.onDestroy();
    }

    @Override
    protected void onCreate ( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        showing = true;
        // requestWindowFeature has to be called before setContentView, which is why the window
        // setup comes first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

        setContentView( R.layout.adsplugin_loading_activity );

        Random random = new Random();

        AdConfig adConfig = AdAppHelper.getInstance( getApplicationContext() ).getConfig();
        // Same delay rule as showLoadingOverlay: loadingDuration when positive, otherwise 2000,
        // plus 0 to 999 ms. It stays at exactly 2000 when the settings cannot be read.
        int dismissDelay = 2000;

        try {
            if ( adConfig.loadingSettings.loadingDuration > 0 ) {
                dismissDelay = adConfig.loadingSettings.loadingDuration;
            }
            dismissDelay += random.nextInt( 1000 );
        } catch ( Exception e ) {
        }

        GifView gif1 = findViewById( R.id.gif1 );
        if ( gif1 != null ) {
            if ( adConfig != null && adConfig.loadingSettings != null && adConfig.loadingSettings.loadingGifType == 1 ) {
                gif1.setGifResource( R.drawable.adsplugin_gif_321 );
            } else {
                gif1.setGifResource( R.drawable.adsplugin_gif_loading );
            }

            gif1.postDelayed( new Runnable() {
                @Override
                public void run () {

                    // The listener is looked up when the timer fires, not when the screen opens,
                    // so one registered during the wait is still called. It is cleared after
                    // onFinished so a later loading screen cannot call it a second time.
                    LoadingFinishListener facebookLoadingListener = AdAppHelper.getInstance( getApplicationContext() ).getFacebookLoadingListener();
                    if ( facebookLoadingListener != null ) {
                        facebookLoadingListener.onFinished();
                        AdAppHelper.getInstance( getApplicationContext() ).setFacebookLoadingListener( null );
                    }

                    // finish leads to onDestroy, which clears showing.
                    finish();
                }
            }, dismissDelay );

        }
    }


}
