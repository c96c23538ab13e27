/*
 * Switches the ad config between test and original values kept in three SharedPreferences files:
 * test_ad_config holds test values and the inTestMode flag, ourdefault_game_config holds the
 * values in effect, and orig_ad_config keeps originals replaced by test values. setTestConfigValue
 * stores a test value and backs up the active original. setTestMode only flips the flag, so
 * switchConfig must be called afterwards to copy values into the active file and call
 * reloadConfig.
 */
package com.welvelio.adsplugin.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;

/**
 * 测试模式，在测试和正式广告配置之间切换
 */

 

public class TestModeConfig {

    public static boolean isInTestMode(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; the flag reads false until it is first set.
        return context.getSharedPreferences("test_ad_config", 0).getBoolean("inTestMode", false);
    }

    public static boolean hasTestKey(Context context , String key) {
        // Any stored key counts, including the inTestMode flag itself.
        return context.getSharedPreferences("test_ad_config", 0).getAll().containsKey(key);
    }

    public static void switchConfig(Context context) {

        if(isInTestMode(context)) {
            Map<String, ?> testValues = context.getSharedPreferences("test_ad_config", 0).getAll();
            for (String key : testValues.keySet()) {
                Object value = testValues.get(key);
                // Only String entries are copied, which leaves out the boolean inTestMode flag.
                if (value instanceof String) {
                    saveDefaultGameValue(context, key, (String)value);
                }
            }

            AdAppHelper.getInstance(context).reloadConfig();
        }

        else {
            Map<String, ?> testValues = context.getSharedPreferences("test_ad_config", 0).getAll();

            for (String key : testValues.keySet()) {
                // Every test key, the flag included, is blanked with an empty string first, so a
                // key that has no stored original stays empty after the restore.
                saveDefaultGameValue(context,key, "");
            }

            // orig_ad_config is not cleared here, so the same originals are restored again on
            // every later switch out of test mode.
            Map<String, ?> valuesEnv = context.getSharedPreferences("orig_ad_config", 0).getAll();
            for (String key : valuesEnv.keySet()) {
                Object value = valuesEnv.get(key);
                if (value instanceof String) {
                    saveDefaultGameValue(context, key, (String)value);
                }
            }
            AdAppHelper.getInstance(context).reloadConfig();
        }
    }



    private static void saveTestValue(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("test_ad_config", 0);
        // apply() writes to disk asynchronously, but the new value is visible at once to readers
        // of the same preferences in this process.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static  void setTestConfigValue(Context context, String PreferencesKey, String value) {
        // Read before saving so the comparison below sees the previous test value, not the new
        // one.
        String oldTestValue = context.getSharedPreferences("test_ad_config", 0).getString(PreferencesKey, null);
        saveTestValue(context, PreferencesKey, value);
        SharedPreferences optSharedPref = context.getSharedPreferences("ourdefault_game_config", 0);
        String origValue    = optSharedPref.getString(PreferencesKey, "");
        // An original is recorded only when it is non-empty and differs from the new and the
        // previous test value, so neither setting the same value again nor a test value already
        // switched in replaces the stored original.
        if(!TextUtils.isEmpty(origValue) && !origValue.equals(value) && !origValue.equals(oldTestValue)) {
            saveOrigValue(context, PreferencesKey, origValue);
        }
    }

    public static void setTestMode(Context context, boolean enable) {
        // Returns when the flag already matches; in either case the active config only changes
        // when switchConfig runs.
        if(isInTestMode(context) == enable) return;
        SharedPreferences sharedPreferences = context.getSharedPreferences("test_ad_config", 0);
        sharedPreferences.edit().putBoolean("inTestMode", enable).apply();
    }


    private static void saveDefaultGameValue(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("ourdefault_game_config", 0);
        sharedPreferences.edit().putString(key, value).apply();
    }

    public static void saveOrigValue(Context context, String key, String value) {
        // Overwrites any original already stored for the key.
        SharedPreferences sharedPreferences = context.getSharedPreferences("orig_ad_config", 0);
        sharedPreferences.edit().putString(key, value).apply();
    }
}
