/*
 * Static helpers for converting between dp and pixels with the display density, dividing doubles
 * at a fixed decimal scale, Base64-encoding or decoding a string into the log, switchable debug
 * logging, walking the events of an XML asset, and counting installed packages whose name contains
 * a given text. The only shared state is logFlog, which Log reads; isAvilible reports its count
 * through Log and Firebase.getInstance(context).
 */
package com.galvarex.spidersolitaire.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Utils {


    /**
     * Read by Log on each call; setting it false silences that method's output.
     */
    public static boolean logFlog = true;


    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        Log.i("mainactivity", "mainactivity = " + scale);
        // Adding 0.5 before the int cast rounds to nearest for non-negative values: 10dp at
        // density 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dpValue * scale + 0.5f);
    }


    public static int px2dp(Context context, float f) {
        final float scale = context.getResources().getDisplayMetrics().density;
        Log.i("mainactivity", "mainactivity   px = " + scale);
        // Same rounding in reverse: 28px at density 2.75 gives about 10.18 + 0.5, cast to 10.
        return (int) (f / scale + 0.5f);
    }


    public static double div(double v1, double v2, int scale) {
        if (scale < 0) {
            throw new IllegalArgumentException("The scale must be a positive integer or zero");
        }
        // Going through Double.toString makes BigDecimal take the short decimal form, so 0.1
        // becomes exactly 0.1 rather than its binary expansion.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // Rounds half-up at the given scale: div(10, 3, 2) gives 3.33 and div(2, 3, 2) gives 0.67;
        // a zero divisor throws ArithmeticException.
        return b1.divide(b2, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static void setEncryption(String wrods) {

        try {
            // NO_WRAP keeps the encoded text on one line; the result is only logged, never
            // returned.
            final String encodeToString = Base64.encodeToString(wrods.getBytes("utf-8"), Base64.NO_WRAP);
            Log.i("Tag", " encode wrods = " + encodeToString + "");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    public static void setDecrypt(String wrods) {

        try {
            // Expects text encoded with the same NO_WRAP flag; malformed Base64 makes decode throw
            // IllegalArgumentException, which this catch does not handle.
            final String s = new String(Base64.decode(wrods, Base64.NO_WRAP), "utf-8");
            Log.i("Tag", "decode wrods = " + s + "");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }


    public static void Log(String methods, String conetnt) {
        if (logFlog) {
            Log.e("appdebug", "android_____ methods = " + methods + " conetnt = " + conetnt);
        }
    }

    /**
     * Walks the tags and text of an XML file from the assets.
     */
    private void insertDataFromAssetsXML(Context context, String url, String RECORDS) {

        try {

            XmlPullParserFactory xppFactory = XmlPullParserFactory.newInstance();
            xppFactory.setNamespaceAware(true);
            XmlPullParser xpp = xppFactory.newPullParser();

            // Passing a null encoding lets the parser detect it from the document itself.
            xpp.setInput(context.getResources().getAssets().open(url), null);

            int eventType = xpp.getEventType();
            int lastType = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlPullParser.START_TAG:

                        // lastType becomes 1 on any element other than RECORD or RECORDS, and the
                        // next non-empty text event resets it to 0.
                        if (!xpp.getName().equals("RECORD") && !xpp.getName().equals("RECORDS")) {
                            lastType = 1;
                        }
                        break;

                    case XmlPullParser.TEXT:

                        if (!xpp.getText().equals("") && lastType != 0) {
                            lastType = 0;
                        }
                        break;

                    case XmlPullParser.END_TAG:

                        xpp.getName().equals("RECORD");
                        break;
                    default:
                        break;
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void isAvilible(Context context, String packageName) {

        List<PackageInfo> packageInfo = context.getPackageManager().getInstalledPackages(0);

        // Counts packages whose name contains packageName, compared case-insensitively, leaving
        // out one fixed package name.
        int isAvilible = 0;

        for (int i = 0; i < packageInfo.size(); i++) {
            if (packageInfo.get(i).packageName.toUpperCase().contains(packageName.toUpperCase()) && !packageInfo.get(i).packageName.equalsIgnoreCase("com.solitaire.collection.free")) {
                isAvilible++;
            }
        }
        // Counts of three or more fall into the single bucket Solitaire_3, so the events logged
        // range from Solitaire_0 to Solitaire_3.
        if (isAvilible == 0) {
            Firebase.getInstance(context).logEvent("Solitaire_" + isAvilible, "Solitaire_" + isAvilible, "");
            Log("isAvilible", "isAvilible = " + isAvilible);

        } else if (isAvilible >= 3) {
            Firebase.getInstance(context).logEvent("Solitaire_" + 3, "Solitaire_" + 3, "");
            Log("isAvilible", "isAvilible = " + 3);

        } else {
            Firebase.getInstance(context).logEvent("Solitaire_" + isAvilible, "Solitaire_" + isAvilible, "");
            Log("isAvilible", "isAvilible = " + isAvilible);


        }


    }

}
