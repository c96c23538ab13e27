package com.welvelio.adsplugin.ads.entity;

/**
 * Configured performance figures of one ad unit.
 */
public class AdUnitMetrics {
    public String adUnitId;
    /**
     * getAppAdUnitMetricSort orders the units by this score, lowest first.
     */
    public int score;
    public double metricValue;
}
