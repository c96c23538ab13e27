/*
 * Shows a full-screen promotional ad over the activity's decor view and, when it is closed, either
 * removes it or shrinks it into a small banner inside a host container. show first adds a
 * transparent backdrop and builds the banner, and adds the ad view only once its media image has
 * loaded. The ad then scales in and a six-second countdown starts. The countdown finishing, the
 * close button or triggerClose all end in hideAd, which the shared closing flag lets run only
 * once. Taps on the install button or the banner open the store link and log an event, and release
 * detaches the views and drops the activity and container references.
 */
package com.welvelio.adsplugin.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelio.adsplugin.R;
import com.welvelio.adsplugin.ads.AdAppHelper;
import com.welvelio.adsplugin.ads.AdConfig;
import com.welvelio.adsplugin.ads.AdType;
import com.welvelio.adsplugin.ads.listener.PackageChangedListener;
import com.welvelio.adsplugin.utils.ImageLoaderHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.Random;

public class HomeRecommendAdView implements View.OnClickListener, PackageChangedListener {
    /**
     * Banner made of the bannerUrl image plus a 20 dp ad badge. It is built in show, is reparented
     * into parentContainer after the close animation, and is hidden by packageChanged once the
     * advertised app is installed.
     */
    private FrameLayout miniAdContainer;
    private Activity activity;
    /**
     * Chooses which event names are logged on show and click, and whether hideAd grows the banner
     * into parentContainer.
     */
    private boolean isHomeRecommend;
    private View homeRecommendView;
    private FrameLayout parentContainer;
    public AdConfig.AdData adData;
    private TextView countdownText;
    private View closeButton;

    /**
     * Set by hideAd and never reset. It keeps the exit animation from running twice and makes a
     * media image that loads after closing be ignored.
     */
    private boolean closing = false;
    /**
     * Transparent full-screen frame on the decor view that stays from show until the close
     * animation removes it.
     */
    private View backdropView;
    /**
     * Reset in show and set by onClick; the close button handler reads it.
     */
    private boolean clicked;

    public HomeRecommendAdView(Activity activity, FrameLayout parentContainer, AdConfig.AdData adData, boolean isHomeRecommend) {
        this.activity = activity;
        this.parentContainer = parentContainer;
        this.adData = adData;
        this.isHomeRecommend = isHomeRecommend;
    }

    @Override
    public void onClick(View v) {
        // Serves both the install button and the banner. The store is opened before the event is
        // logged.
        clicked = true;
        openStoreUrl(adData.clickUrl, adData.openInBrowser);
        if (isHomeRecommend) {
            AdAppHelper.getInstance(activity).logEvent("互推事件_点击互推广告", "点击", adData.packageName);
        } else {
            AdAppHelper.getInstance(activity).logEvent("互推事件_点击热启动5s全屏", "点击", adData.packageName);
        }
    }

    @Override
    public void packageChanged(String pkg, boolean installed) {
        try {
            // Only an install of the advertised package hides the banner. A null pkg, or a banner
            // not built yet, throws, and the exception is ignored.
            if (pkg.equals(adData.packageName) && installed) miniAdContainer.setVisibility(View.GONE);
        } catch (Exception e) {

        }
    }

    private void hideAd() {
        // Countdown finish, the close button and triggerClose can all arrive here; only the first
        // one animates.
        if (closing) return;
        closing = true;

        // Both axes shrink from 1 to 0 over 300 ms around the view's pivot, which is its centre
        // unless it has been changed.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(homeRecommendView, "scaleX", 1f, 0f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(homeRecommendView, "scaleY", 1f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {
                    // The home-recommend path ends by growing the banner into the container.
                    // Without a container, the ad view and its backdrop are just removed and the
                    // close is reported here.
                    if (isHomeRecommend && parentContainer != null) {
                        moveBannerIntoContainer();
                    } else {
                        ViewGroup vg = (ViewGroup) homeRecommendView.getParent();
                        if (vg != null) {
                            vg.removeView(homeRecommendView);
                        }
                        vg = (ViewGroup) backdropView.getParent();
                        if (vg != null) {
                            vg.removeView(backdropView);
                        }
                        // The close is reported only after the views are detached. The container
                        // path reports it at the end of its own animation instead.
                        AdAppHelper.getInstance(activity).getInnerListener().onAdClosed(AdType.HomeRecommend, 0);
                    }
                } catch (Exception e) {

                }
            }
        });
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    private int getStatusBarHeight() {
        Resources resources = activity.getResources();
        // getIdentifier returns 0 when no such platform dimen exists, which gives a height of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        } else {
            return 0;
        }
    }

    private boolean isWindowNotFullscreen() {
        // True when FLAG_FULLSCREEN is not set, meaning the status bar can overlap the top of the
        // decor view.
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
    }

    private void moveBannerIntoContainer() {
        int[] p = new int[2];
        parentContainer.getLocationInWindow(p);
        ViewGroup decorV = (ViewGroup) (activity.getWindow().getDecorView());
        // Until the animation ends, the banner sits on the decor view with the container's layout
        // params, so it takes the container's size.
        decorV.addView(miniAdContainer, parentContainer.getLayoutParams());
        // A shift of one halves the decor size. Only h drives movement; w is only logged.
        int w = (decorV.getWidth()) >> 1;
        int h = (decorV.getHeight()) >> 1;
        Log.d("HomeAdView", "positionY=" + p[1] + ", x=" + w + ", y=" + h);
        miniAdContainer.setTranslationY(h);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(miniAdContainer, "scaleX", 0f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(miniAdContainer, "scaleY", 0f, 1f);
        // Rises from half the decor height to 0 while scaling from 0 to 1 over 600 ms. On a 1920
        // px tall decor, the banner starts 960 px below its laid-out top.
        ObjectAnimator y = ObjectAnimator.ofFloat(miniAdContainer, "translationY", h, 0f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, y);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                Log.d("HomeAdView", "onAnimationEnd");
                try {
                    // The view is about to be reparented, and leftover offsets would shift it
                    // inside parentContainer.
                    miniAdContainer.setTranslationX(0);
                    miniAdContainer.setTranslationY(0);
                    // Every view is detached before the banner is added to the container, because
                    // addView throws for a child that still has a parent.
                    parentContainer.removeAllViews();
                    ViewGroup t = (ViewGroup) (miniAdContainer.getParent());
                    if (t != null) {
                        t.removeView(miniAdContainer);
                    }

                    t = (ViewGroup) (homeRecommendView.getParent());
                    if (t != null) {
                        t.removeView(homeRecommendView);
                    }

                    t = (ViewGroup) backdropView.getParent();
                    if (t != null) {
                        t.removeView(backdropView);
                    }

                    parentContainer.addView(miniAdContainer, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.TOP));
                    AdAppHelper.getInstance(activity).getInnerListener().onAdClosed(AdType.HomeRecommend, 0);
                } catch (Exception e) {

                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                Log.d("HomeAdView", "onAnimationStart");
                // This also undoes an earlier GONE from packageChanged.
                miniAdContainer.setVisibility(View.VISIBLE);
                super.onAnimationStart(animation);
            }

        });
        animatorSet.setDuration(600);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.start();
    }

    private void animateInAndStartCountdown() {

        ObjectAnimator scaleX = ObjectAnimator.ofFloat(homeRecommendView, "scaleX", 0f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(homeRecommendView, "scaleY", 0f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                try {

                    // Counts down 6000 ms in 1000 ms steps. Each tick shows whole remaining
                    // seconds (4999 ms shows "4 s"), and onFinish closes the ad.
                    CountDownTimer countDownTimer = new CountDownTimer(6 * 1000, 1000) {
                        @Override
                        public void onTick(long l) {
                            countdownText.setText(l / 1000 + " s");
                        }

                        @Override
                        public void onFinish() {
                            hideAd();
                        }
                    };
                    countDownTimer.start();
                } catch (Exception e) {
                }
                // Reported after the entrance animation, even if starting the timer threw.
                AdAppHelper.getInstance(activity).getInnerListener().onAdOpen(AdType.HomeRecommend, 0);
            }
        });

        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(300);
        animatorSet.start();
    }

    /**
     * Goes through the close button's listener, so an outside close follows the same path as a
     * tap. Before show has run, the button is null and the exception is ignored.
     */
    public void triggerClose() {
        try {
            closeButton.performClick();
        } catch (Exception e) {

        }
    }

    public void show() {
        clicked = false;
        // Inflated without a parent; it is attached to the decor view only after the media image
        // loads.
        homeRecommendView = LayoutInflater.from(activity).inflate(R.layout.adsplugin_home_recommend_layout, null);
        View nativeLayout = homeRecommendView.findViewById(R.id.ads_plugin_native_ad_unit);
        countdownText = homeRecommendView.findViewById(R.id.tv_count_down);
        closeButton = homeRecommendView.findViewById(R.id.ads_plugin_btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AdConfig adConfig = AdAppHelper.getInstance(activity).getConfig();
                int r = new Random().nextInt(100);
                if (adConfig.homeRecommendConfig.closeClickRate > r) {
                    if (!clicked) {

                    } else {

                    }
                }
                hideAd();
            }
        });

        ImageView mediaView = (ImageView) nativeLayout.findViewById(R.id.ads_plugin_native_ad_media);
        // A listener makes the layout clickable, so taps on it are consumed instead of reaching
        // views behind it. Only the install button opens the store.
        nativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        View tvInstall = nativeLayout.findViewById(R.id.tv_install);
        tvInstall.setOnClickListener(this);
        ViewGroup decorV = (ViewGroup) (activity.getWindow().getDecorView());
        View pb = nativeLayout.findViewById(R.id.ads_plugin_pb);
        ImageLoader imageLoader = ImageLoaderHelper.getImageLoader(activity);
        // The ad view is added to the decor view only after the media image has loaded, unless it
        // was closed before. Until then only the transparent backdrop is on screen.
        imageLoader.displayImage(adData.mediaUrl, mediaView, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                try {
                    // An ad closed before its image arrived is not shown any more.
                    if (closing) return;
                    pb.setVisibility(View.GONE);
                    homeRecommendView.setVisibility(View.VISIBLE);

                    // The top padding keeps the ad below the status bar in a non-fullscreen
                    // window; in fullscreen it is 0.
                    int statusBarHeight = isWindowNotFullscreen() ? getStatusBarHeight() : 0;
                    homeRecommendView.setPadding(0, statusBarHeight, 0, 0);
                    decorV.addView(homeRecommendView);
                    animateInAndStartCountdown();
                } catch (Exception e) {

                }
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });

        // Added at once, before any image arrives, over the whole decor view.
        backdropView = new FrameLayout(activity);
        backdropView.setBackgroundColor(Color.TRANSPARENT);
        decorV.addView(backdropView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        miniAdContainer = new FrameLayout(activity);
        ImageView adImage = new ImageView(activity);
        miniAdContainer.addView(adImage, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        adImage.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageView view = new ImageView(activity);
        view.setImageResource(R.drawable.adsplugin_ic_ad);
        // Converts 20 dp to pixels for the badge in the banner's top-left corner; density 3.0
        // gives 60 px.
        int s = (int) (activity.getResources().getDisplayMetrics().density * 20);
        miniAdContainer.addView(view, new FrameLayout.LayoutParams(s, s, Gravity.TOP | Gravity.LEFT));
        miniAdContainer.setOnClickListener(this);
        // The container is emptied while the ad plays; the banner only enters it after the close
        // animation.
        if (parentContainer != null) parentContainer.removeAllViews();
        // Loads without a listener, independently of the media image that gates the ad view.
        imageLoader.displayImage(adData.bannerUrl, adImage);
        if (isHomeRecommend) {
            AdAppHelper.getInstance(activity).logEvent("互推事件_显示互推广告", "显示", adData.packageName);
        } else {
            AdAppHelper.getInstance(activity).logEvent("互推事件_展示热启动5s全屏", "显示", adData.packageName);
        }
    }

    /**
     * Each view reference is cleared only when the view had a parent, and backdropView keeps its
     * reference. After this, activity and parentContainer are null, so any later callback that
     * uses them throws.
     */
    public void release() {
        try {
            if (homeRecommendView != null) {
                ViewGroup vg = (ViewGroup) (homeRecommendView.getParent());
                if (vg != null) {
                    vg.removeView(homeRecommendView);
                    homeRecommendView = null;
                }
            }

            if (miniAdContainer != null) {
                ViewGroup vg = (ViewGroup) (miniAdContainer.getParent());
                if (vg != null) {
                    vg.removeView(miniAdContainer);
                    miniAdContainer = null;
                }
            }

            if (backdropView != null && backdropView.getParent() != null) {
                ((ViewGroup) backdropView.getParent()).removeView(backdropView);
            }

            activity = null;
            parentContainer = null;
        } catch (Exception e) {

        }
    }

    // Opens the URL in the Play Store when it is installed, unless a browser is requested.
    private void openStoreUrl(String url, boolean openInBrowser) {
        boolean isInstall = false;
        PackageManager packageManager = activity.getPackageManager();
        try {
            // Looks up the Play Store package to see if it is present; NameNotFoundException
            // leaves isInstall false.
            packageManager.getApplicationInfo("com.android.vending", 0);
            isInstall = true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // With the store present and no browser requested, the intent goes only to the store
            // app. Otherwise any handler of the URL may open it.
            if (isInstall && !openInBrowser) {
                intent.setPackage("com.android.vending");
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A bad URL, or no app able to handle it, throws here and is silently ignored.
            activity.startActivity(intent);
        } catch (Exception e) {

        }
    }

}
