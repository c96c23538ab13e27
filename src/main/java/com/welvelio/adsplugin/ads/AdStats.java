package com.welvelio.adsplugin.ads;

/**
 * Plain mutable holder; every field starts at zero or false until set.
 */
public class AdStats {
    public boolean enabled = false;
    public int impressions = 0;
    public int clicks = 0;
    public long totalDuration = 0;
    public long firstSeenTime = 0;
    public long lastSeenTime = 0;
}
