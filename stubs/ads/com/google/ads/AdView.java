/*
 * Stand-in for the old AdMob SDK's banner view (an ad service, not rebuilt here): a View that
 * shows no ad. It keeps the last request it was given until it is destroyed. With no ad in it, it
 * measures as an empty banner: the width that it is given and no height.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
    private AdRequest request;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        // The size and ad unit id are ignored, whereas the SDK's banner uses them to size itself
        // and fetch its ad.
        super(activity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    public boolean isReady() {
        return request != null;
    }

    /** No ad is ever fetched, so none is in flight. */
    public boolean isRefreshing() {
        return false;
    }

    public void destroy() {
        request = null;
    }

    public AdRequest getRequest() {
        return request;
    }
}
