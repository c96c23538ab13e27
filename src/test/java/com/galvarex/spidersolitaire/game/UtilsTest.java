/*
 * Robolectric tests for Utils: density conversion at xxhdpi, rounded division, Base64 logging, and
 * the count of installed packages whose names hold a given word. Packages are added through the
 * shadow package manager, and results are read back from ShadowLog.
 */
package com.galvarex.spidersolitaire.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Registers a bare PackageInfo so the package manager lists it as installed.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dipAndPxRoundToNearest() {
        // At xxhdpi the density is 3: 10.2 dp is 30.6 px and rounds to 31, and 0.5 dp is 1.5 px
        // and rounds to 2; 100 px is 33.3 dp and rounds to 33, and 101.5 px is 33.83 dp and rounds
        // to 34.
        assertEquals(31, Utils.dip2px(app, 10.2f));
        assertEquals(2, Utils.dip2px(app, 0.5f));
        assertEquals(33, Utils.px2dp(app, 100));
        assertEquals(34, Utils.px2dp(app, 101.5f));
    }

    @Test
    public void divRoundsHalfUpAndRefusesANegativeScale() {
        // 2/3 rounds to 0.67, and 1/8 = 0.125 rounds half up to 0.13; 0.3/0.1 at scale 0 gives
        // exactly 3.
        assertEquals(0.67, Utils.div(2, 3, 2), 0);
        assertEquals(0.13, Utils.div(1, 8, 2), 0);
        assertEquals(3.0, Utils.div(0.3, 0.1, 0), 0);
        try {
            Utils.div(1, 3, -1);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void base64IsLoggedBothWays() {
        Utils.setEncryption("solitaire");
        Utils.setDecrypt("c29saXRhaXJl");
        assertTrue(logged("Tag", "encode wrods = c29saXRhaXJl"));
        assertTrue(logged("Tag", "decode wrods = solitaire"));
    }

    @Test
    public void installedSolitairesAreCountedUpToThree() {
        // The app's own package holds "solitaire" too.
        install("com.solitaire.collection.free");
        // The case of the search word and of package names does not matter: SOLITAIRE finds a
        // lowercase name, and solitaire finds Solitaire.
        Utils.isAvilible(app, "SOLITAIRE");
        assertTrue(logged("FirebaseAnalytics", "Solitaire_1 "));
        install("org.example.Solitaire.klondike");
        Utils.isAvilible(app, "solitaire");
        assertTrue(logged("FirebaseAnalytics", "Solitaire_2 "));
        install("org.example.solitaire.pyramid");
        install("org.example.solitaire.golf");
        // With four matching packages added, the logged event reads Solitaire_3.
        Utils.isAvilible(app, "solitaire");
        assertTrue(logged("FirebaseAnalytics", "Solitaire_3 "));
        Utils.isAvilible(app, "mahjong");
        // No match logs Solitaire_0; the event keeps the Solitaire prefix whatever word was
        // searched.
        assertTrue(logged("FirebaseAnalytics", "Solitaire_0 "));
    }
}
