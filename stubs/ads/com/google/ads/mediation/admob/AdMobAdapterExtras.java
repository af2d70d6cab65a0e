/*
 * Stand-in for the old AdMob SDK's network extras (an ad service, not rebuilt here).
 */
package com.google.ads.mediation.admob;

import java.util.HashMap;
import java.util.Map;

public final class AdMobAdapterExtras {
    private final Map<String, Object> extras = new HashMap<String, Object>();

    public AdMobAdapterExtras addExtra(String key, Object value) {
        extras.put(key, value);
        return this;
    }
}
