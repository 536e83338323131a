/*
 * Gives every market in Enums.Market its own empty map when the class loads, so IDS.get(market)
 * never returns null; only the lookup of a unit kind inside that map can.
 */
package com.dralevan.griddlersplus;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Ad unit ids per market, keyed by "banner", "interstitial", "native" and "rewarded". No market has
 * ad units configured in this build, so every lookup gives null and no ad is requested.
 */
public class AdUnits {
    public static final Map<Enums.Market, Map<String, String>> IDS = new EnumMap<>(Enums.Market.class);

    static {
        for (Enums.Market market : Enums.Market.values())
            IDS.put(market, new HashMap<>());
    }
}
