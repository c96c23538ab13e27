/*
 * Checks that test-mode values are kept apart from the live config: setting one saves the live
 * value under orig_ad_config without changing it, and only setTestMode followed by switchConfig
 * applies the test values or restores the saved ones.
 */
package com.welvelio.adsplugin.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TestModeConfigTest {
    @Test
    public void testModeSwitchesTheSettingsAndBack() {
        Application app = RuntimeEnvironment.getApplication();
        AdAppHelper helper = AdAppHelper.getInstance(app);
        // The live ad_exit starts at 0, and the default first full id is kept for the restore
        // check at the end.
        app.getSharedPreferences("ourdefault_game_config", 0).edit().putString("ad_exit", "0").commit();
        String defaultFull = helper.getConfig().fullGroups.get(0).ids.get(0);

        TestModeConfig.setTestConfigValue(app, "ad_exit", "1");
        TestModeConfig.setTestConfigValue(app, "ad_config", "{fullGroups:[{ids:[test_full]}]}");
        assertTrue(TestModeConfig.hasTestKey(app, "ad_config"));
        assertEquals("0", app.getSharedPreferences("orig_ad_config", 0).getString("ad_exit", null));
        assertEquals("0", helper.getCustomCtrlValue("ad_exit", "x"));

        TestModeConfig.setTestMode(app, true);
        TestModeConfig.switchConfig(app);
        assertTrue(TestModeConfig.isInTestMode(app));
        assertEquals("1", helper.getCustomCtrlValue("ad_exit", "x"));
        assertEquals("test_full", helper.getConfig().fullGroups.get(0).ids.get(0));
        // A value changed while test mode is on takes effect only at the next switchConfig.
        TestModeConfig.setTestConfigValue(app, "ad_exit", "2");
        TestModeConfig.switchConfig(app);
        assertEquals("2", helper.getCustomCtrlValue("ad_exit", "x"));

        // Leaving test mode brings back the saved live values, both ad_exit and the full group
        // ids.
        TestModeConfig.setTestMode(app, false);
        TestModeConfig.switchConfig(app);
        assertEquals("0", helper.getCustomCtrlValue("ad_exit", "x"));
        assertEquals(defaultFull, helper.getConfig().fullGroups.get(0).ids.get(0));
    }
}
