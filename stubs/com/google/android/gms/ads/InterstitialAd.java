/*
 * Stand-in for Google Mobile Ads (com.google.android.gms.ads), which no reachable registry serves and
 * which is not rebuilt here: there is no ad network, so nothing is ever loaded or shown.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** No ad network here: nothing is loaded. */
    public void loadAd(AdRequest adRequest) {
    }

    /**
     * Always false: no ad ever loads here.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
