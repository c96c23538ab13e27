/*
 * Holds a mutable int minimum and maximum, both zero by default, with no ordering enforced between
 * them.
 */
package com.welvelio.adsplugin.ads;

/**
 * 最小值与最大值组成的范围
 */
public class AdSlotRange {
    public AdSlotRange() {
    }

    public int minValue = 0;
    public int maxValue = 0;
}
