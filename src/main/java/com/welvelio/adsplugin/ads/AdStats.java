package com.welvelio.adsplugin.ads;

/**
 * One ad type's request rotation over its slot list: requesting marks a request in flight, cursor
 * points into the slot list, loadedCount counts loaded ads not yet consumed, failedRounds counts
 * rounds in which every slot failed, requestTime is when the request in flight started, and
 * lastRoundTime is when the last slot of a round was requested.
 */
public class AdStats {
    public boolean requesting = false;
    public int cursor = 0;
    public int loadedCount = 0;
    public long failedRounds = 0;
    public long requestTime = 0;
    public long lastRoundTime = 0;
}
