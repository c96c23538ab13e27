/*
 * Routes each launch: it opens the plugin's WelcomeActivity until the "adsplugin_privacy_accepted"
 * preference is true, and MainActivity after that. In both cases it finishes itself, so Back does
 * not return here.
 */
package com.galvarex.spidersolitaire.game;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.welvelio.adsplugin.ads.activity.WelcomeActivity;

public class MySplashActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The false default sends a fresh install to the welcome screen.
        boolean isAccepedPrivacy = preferences.getBoolean("adsplugin_privacy_accepted",false);
        if (!isAccepedPrivacy){
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        }else{
            startActivity(new Intent(this,MainActivity.class));
            finish();
        }
    }


}
