/*
 * Stand-in for the old AdMob SDK's ad request (an ad service, not rebuilt here): it holds the
 * keywords and network extras that would be sent.
 */
package com.google.ads;

import com.google.ads.mediation.admob.AdMobAdapterExtras;

import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {
    private final Set<String> keywords = new LinkedHashSet<String>();
    private AdMobAdapterExtras networkExtras;

    public AdRequest addKeyword(String keyword) {
        keywords.add(keyword);
        return this;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    /**
     * The extras are stored but never read back, whereas the SDK sends them along with the ad
     * request.
     */
    public AdRequest setNetworkExtras(AdMobAdapterExtras networkExtras) {
        this.networkExtras = networkExtras;
        return this;
    }
}
