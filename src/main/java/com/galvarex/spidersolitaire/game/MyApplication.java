/*
 * Runs once per process before any activity starts. It initialises the Facebook SDK and its
 * app-event logging and hands the Firebase instance to the ad plugin. It then fills an
 * AppWelcomeConfig with the launcher icon, name, colours and privacy and terms texts and passes it
 * to AdAppHelper.init, with MainActivity as the screen to open after the welcome flow.
 */
package com.galvarex.spidersolitaire.game;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;

import com.welvelio.adsplugin.ads.AdAppHelper;
import com.welvelio.adsplugin.ads.entity.AppWelcomeConfig;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

public class MyApplication extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(getApplicationContext());
        // 激活Facebook的统计分析
        AppEventsLogger.activateApp(this);
        AdAppHelper.FIREBASE = Firebase.getInstance(this);
        AppWelcomeConfig config = new AppWelcomeConfig();
        config.appIcon = R.mipmap.app_icon;
        config.appName = getString(R.string.app_name);
        config.appDesc = "";
        config.backGroundColor = getResources().getColor(R.color.background_color);
        config.privacyLink =  getResources().getText(R.string.welcome_privacy);
        config.termLink =  getResources().getText(R.string.welcome_terms);
        config.termText =  getResources().getText(R.string.welcome_statement);
        config.startBtnColor = Color.WHITE;
        config.titleColor = Color.WHITE;
        config.subTitleColor = Color.WHITE;
        //开始使用的界面
        config.mainIntent = new Intent(this, MainActivity.class);
        // init comes last so it sees the fully filled config and the FIREBASE field set above.
        AdAppHelper.getInstance(getApplicationContext()).init(config);
    }


}
