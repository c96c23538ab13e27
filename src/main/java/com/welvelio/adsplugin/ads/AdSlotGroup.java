package com.welvelio.adsplugin.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * One configured position: its ad unit ids in request order.
 */
public class AdSlotGroup {
    /**
     * Stays empty when a group in the JSON has no "ids" key.
     */
    public List<String> ids = new ArrayList<>();
}
