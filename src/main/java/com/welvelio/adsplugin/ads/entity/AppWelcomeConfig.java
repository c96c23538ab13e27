package com.welvelio.adsplugin.ads.entity;

import android.content.Intent;
import android.graphics.Color;

/**
 * What the host app shows on the plugin's welcome screen, and the screen that follows it.
 */
public class AppWelcomeConfig {
    public int appIcon;
    public String appName;
    public String appDesc;
    public int backGroundColor;
    public CharSequence privacyLink;
    public CharSequence termLink;
    public CharSequence termText;
    public int startBtnColor;
    public int startBtnBg;
    public int titleColor;
    public int subTitleColor;
    /**
     * Defaults for the link and checkbox colours. The other colour fields default to 0, which is
     * fully transparent.
     */
    public int textLinkColor = Color.rgb(255, 213, 79);
    public int checkOffColor = Color.LTGRAY;
    public boolean backPressKill;
    public Intent mainIntent;
}
