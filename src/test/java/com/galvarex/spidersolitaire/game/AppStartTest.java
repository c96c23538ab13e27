/*
 * Follows the launcher intent through a Robolectric start. The splash activity must finish and
 * start WelcomeActivity, which is then built from that same intent, has its visible texts printed,
 * and must show the app name. Before that, the ads config loaded at start must hold at least one
 * full-screen group.
 */
package com.galvarex.spidersolitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welvelio.adsplugin.ads.AdAppHelper;
import com.welvelio.adsplugin.ads.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a launcher does and prints what each screen it reaches shows (the README's
 * start command runs this class).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsTheWelcomeScreenWithTheAppName() throws Exception {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertTrue(AdAppHelper.getInstance(app).getConfig().fullGroups.size() > 0);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup runs create, start and resume, so by the time it returns the splash has already
        // finished and recorded the activity it started.
        Activity screen = Robolectric.buildActivity(MySplashActivity.class, launch).setup().get();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        // Building from the captured intent gives the welcome screen the same extras the splash
        // sent it.
        screen = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        System.out.println("== " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
        TextView name = screen.findViewById(com.welvelio.adsplugin.R.id.tv_app_name);
        assertEquals("Spider Solitaire", name.getText().toString());
    }

    /**
     * Walks the view tree depth-first and prints each non-empty text in layout order; every
     * ViewGroup recurses into all of its children.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
