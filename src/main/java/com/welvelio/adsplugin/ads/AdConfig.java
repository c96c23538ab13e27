/*
 * Fills the settings from JSON by reflection. parse starts from a default AdConfig, and fill walks
 * its public instance fields, setting each one whose name is a key in the object. read converts
 * each value to the field's declared type, recursing into lists, string-keyed maps and nested
 * setting classes, which are filled the same way. A nested object that leaves out a key therefore
 * keeps that class's default. JSON keys with no matching field are ignored, and a value of an
 * unfitting JSON type makes parse throw.
 */
package com.welvelio.adsplugin.ads;

import com.welvelio.adsplugin.ads.entity.AdUnitMetrics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The plugin's ad settings, read from its JSON config: each key is a field name below, and a key
 * left out keeps the default given here. Ad unit lists hold one group per position, e.g.
 * "fullGroups": [{"ids": ["a", "b"]}, {"ids": ["c"]}].
 */
public class AdConfig {
    // AdMob ad unit ids per ad type
    public List<AdSlotGroup> bannerGroups = new ArrayList<>();
    public List<AdSlotGroup> bannerNativeGroups = new ArrayList<>();
    public List<AdSlotGroup> nativeBannerGroups = new ArrayList<>();
    public List<AdSlotGroup> fullGroups = new ArrayList<>();
    public List<AdSlotGroup> nativeGroups = new ArrayList<>();
    public List<AdSlotGroup> nativeFullGroups = new ArrayList<>();
    public List<AdSlotGroup> videoGroups = new ArrayList<>();
    public List<AdSlotGroup> openAdGroups = new ArrayList<>();
    // Facebook placement ids per ad type
    public List<AdSlotGroup> bannerPositions = new ArrayList<>();
    public List<AdSlotGroup> fullPositions = new ArrayList<>();
    public List<AdSlotGroup> nativePositions = new ArrayList<>();
    public List<AdSlotGroup> nativeFullPositions = new ArrayList<>();
    public List<AdSlotGroup> videoPositions = new ArrayList<>();
    public List<AdSlotGroup> nativeBannerPositions = new ArrayList<>();
    public List<AdSlotGroup> nativeBannerAdPositions = new ArrayList<>();
    /**
     * Width (minValue) and height (maxValue) in dp of AdMob banner-native ads, by index in group.
     */
    public List<AdSlotRange> bannerNativeSizes = new ArrayList<>();
    /**
     * A JSON object under one of these keys replaces the whole default object, but the keys it
     * leaves out keep the nested class's initial values.
     */
    public AdControl adControl = new AdControl();
    public LoadingConfig loadingConfig = new LoadingConfig();
    public LoadingSettings loadingSettings = new LoadingSettings();
    public HomeRecommendConfig homeRecommendConfig = new HomeRecommendConfig();
    public TouchControl touchControl = new TouchControl();
    /**
     * Ad unit ids that are never shown.
     */
    public List<String> blackList = new ArrayList<>();
    /**
     * Per native ad unit id: how often one loaded ad may be handed out, and for how many
     * milliseconds after its impression it may still be shown; adControl holds the defaults.
     */
    public Map<String, Integer> nativeReusedCounts = new HashMap<>();
    public Map<String, Integer> nativeIdSwitchTimes = new HashMap<>();
    /**
     * Each element is an object with adUnitId, score and metricValue keys, filled like the nested
     * settings.
     */
    public List<AdUnitMetrics> unitMetrics = new ArrayList<>();
    public List<String> adMobTestDevices = new ArrayList<>();
    public List<String> facebookTestDevices = new ArrayList<>();

    public static class AdControl {
        public int roundIntervalSeconds = 60;
        public int requestTimeoutSeconds = 30;
        public int maxFailedRounds = 3;
        public int maxFullLoaded = 1;
        public int maxBannerLoaded = 1;
        public int maxNativeLoaded = 2;
        public int maxVideoLoaded = 1;
        public int bannerRefreshDelaySeconds = 30;
        public int noFillRetrySeconds = 60;
        // percent chances
        public int loadingPageRate;
        public int clickRate = 100;
        public int coverMaskRate;
        // switches, 1 = on
        public int loadingPageOnClick;
        public int loadingPageMode;
        public int clickableViewsMode;
        public int coverMaskSwitch;
        public int metricPreload;
        public double metricThreshold;
        public int nativeReusedCount = 3;
        /**
         * Milliseconds, like the per-unit nativeIdSwitchTimes values: 30000 is thirty seconds.
         */
        public int nativeIdSwitchTime = 30000;
    }

    public static class LoadingConfig {
        public int mode;
        public List<String> placements = new ArrayList<>();
    }

    public static class LoadingSettings {
        public int loadingDuration;
        public int loadingGifType;
        public int clickLoadingDuration;
    }

    public static class HomeRecommendConfig {
        public int closeClickRate;
    }

    public static class TouchControl {
        public int mode;
        public List<TouchRule> rules = new ArrayList<>();
    }

    public static class TouchRule {
        public String placementId;
        public int rate;
    }

    /**
     * One cross-promotion ad.
     */
    public static class AdData {
        public String clickUrl;
        public boolean openInBrowser;
        public String packageName;
        public String mediaUrl;
        public String bannerUrl;
    }

    /**
     * Returns a new config and leaves any existing one untouched, so a caller can keep its old
     * config when this throws.
     */
    public static AdConfig parse(JSONObject json) throws Exception {
        return fill(new AdConfig(), json);
    }

    private static <T> T fill(T target, JSONObject json) throws Exception {
        // getFields also returns public fields declared in superclasses, while private or static
        // fields are never set from JSON.
        for (Field field : target.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && json.has(field.getName())) {
                // getGenericType keeps the type arguments of List and Map fields, which read needs
                // in order to convert their elements.
                field.set(target, read(json.get(field.getName()), field.getGenericType()));
            }
        }
        return target;
    }

    private static Object read(Object value, Type type) throws Exception {
        if (type == int.class || type == Integer.class) {
            // JSON numbers may arrive as Integer, Long or Double, so they are narrowed through
            // Number: 2.7 for an int field becomes 2.
            return ((Number) value).intValue();
        } else if (type == double.class) {
            return ((Number) value).doubleValue();
        } else if (type == boolean.class) {
            // A JSON true or false is already a Boolean, which Field.set unboxes into the
            // primitive field.
            return value;
        } else if (type == String.class) {
            // Any JSON value is accepted for a String field through toString, so the number 5
            // becomes "5".
            return value.toString();
        } else if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // Map fields take a JSON object: its keys stay strings and each value is read as the
            // second type argument, e.g. {"unitA": 5} gives unitA mapped to 5.
            if (((ParameterizedType) type).getRawType() == Map.class) {
                Map<String, Object> map = new HashMap<>();
                JSONObject object = (JSONObject) value;
                for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    map.put(key, read(object.get(key), args[1]));
                }
                return map;
            }
            // Every other parameterized type is built as an ArrayList from a JSON array, each
            // element read with the first type argument.
            List<Object> list = new ArrayList<>();
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                list.add(read(array.get(i), args[0]));
            }
            return list;
        }
        // Anything else must be a class with a public no-argument constructor, such as AdControl,
        // AdSlotGroup or AdUnitMetrics, and it is created and filled from the nested JSON object.
        return fill(((Class<?>) type).getConstructor().newInstance(), (JSONObject) value);
    }
}
