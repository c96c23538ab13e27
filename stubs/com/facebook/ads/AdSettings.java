package com.facebook.ads;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Audience Network's settings: it keeps the test device ids it is given. */
public class AdSettings {
    static final List<String> testDevices = new ArrayList<>();

    public static void addTestDevice(String deviceIdHash) {
        testDevices.add(deviceIdHash);
    }
}
