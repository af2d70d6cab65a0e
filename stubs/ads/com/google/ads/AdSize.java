/*
 * Stand-in for the old AdMob SDK's banner sizes (an ad service, not rebuilt here).
 */
package com.google.ads;

public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
